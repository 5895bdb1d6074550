/*
 * Carries the steps, detail text and optional exception title for an order's progress.
 */
package co.velverel.app.orders

data class OrderProgress(
    val steps: List<OrderStep>,
    val detail: String,
    val exception: String? = null,
)
