/*
 * Pairs a step's label with its state on the progress track.
 */
package co.velverel.app.orders

data class OrderStep(val title: String, val state: OrderStepState)
