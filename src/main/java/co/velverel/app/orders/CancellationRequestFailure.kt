/*
 * Exception for a cancellation or after-sales request that was not accepted; changed marks a 409,
 * where the order moved on and must be refreshed.
 */
package co.velverel.app.orders

class CancellationRequestFailure(val changed: Boolean = false) : Exception()
