/*
 * Singleton failures for loading pickup history; extending Exception lets them be thrown and
 * matched exhaustively in a when.
 */
package co.velverel.app.identity

sealed class CustomerPickupHistoryError : Exception() {
    data object Offline : CustomerPickupHistoryError()
    data object Unavailable : CustomerPickupHistoryError()
    data object SessionRequired : CustomerPickupHistoryError()
    data object InvalidResponse : CustomerPickupHistoryError()
}
