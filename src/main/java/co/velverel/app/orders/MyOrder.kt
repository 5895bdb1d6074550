package co.velverel.app.orders

import co.velverel.app.delivery.DeliveryPayment
import co.velverel.app.delivery.DeliveryServiceHours
import co.velverel.app.promotions.PromotionQuote

/** An order as shown in history. */
data class MyOrder(
    val publicId: String,
    val fulfillment: String,
    val status: String,
    val location: String?,
    val createdAt: String,
    val updatedAt: String,
    val expiresAt: String?,
    val totalCop: Long,
    val deliveryFeeCop: Long,
    val items: List<MyOrderItem>,
    /** Payment snapshot for the order; null when absent. */
    val payment: DeliveryPayment? = null,
    val serviceHours: DeliveryServiceHours? = null,
    /** Pending customer-initiated cancellation request; null when there is none. */
    val cancellation: OrderCancellation? = null,
    /** Server flag: whether the customer may request a cancellation. */
    val canRequestCancellation: Boolean = false,
    /** Customer-initiated after-sales requests; empty when there are none. */
    val afterSales: List<AfterSalesRequest> = emptyList(),
    /** Server flag: whether the customer may request after-sales service. */
    val canRequestAfterSales: Boolean = false,
    /** Promotion applied to this order; null when no promotion was used. */
    val promotion: PromotionQuote? = null,
) {
    val delivery get() = fulfillment == "delivery"
    /** Nothing more to do: the order reached a terminal state. */
    val closed get() = status in setOf("collected", "delivered", "cancelled", "expired", "returned")
}
