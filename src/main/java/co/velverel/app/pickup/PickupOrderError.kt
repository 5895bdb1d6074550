/*
 * Lists the failures a pickup order can raise as singleton exceptions, so callers can throw them
 * and match every case exhaustively with a when over the sealed type.
 */
package co.velverel.app.pickup

sealed class PickupOrderError : Exception() {
    data object AlreadyRegistered : PickupOrderError()
    data object ClosedAttempt : PickupOrderError()
    data object InvalidRequest : PickupOrderError()
    data object InvalidResponse : PickupOrderError()
    data object Offline : PickupOrderError()
    data object PickupUnavailable : PickupOrderError()
    data object PrivacyAuthorizationRequired : PickupOrderError()
    data object RateLimited : PickupOrderError()
    data object Rejected : PickupOrderError()
    data object TrackingUnavailable : PickupOrderError()
    data object Unavailable : PickupOrderError()
}
