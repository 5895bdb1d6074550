/*
 * Singleton failures for privacy authorization, thrown as Exceptions and matched exhaustively
 * because the class is sealed.
 */
package co.velverel.app.identity

sealed class CustomerPrivacyAuthorizationError : Exception() {
    data object Unavailable : CustomerPrivacyAuthorizationError()
    data object SessionRequired : CustomerPrivacyAuthorizationError()
    data object Unauthorized : CustomerPrivacyAuthorizationError()
}
