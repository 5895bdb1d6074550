/*
 * Holds a delivery request as shown to the customer, with status, product, fee and total amounts
 * as Long values, items, and optional payment, expiry, QR link, hours and promotion.
 */
package co.velverel.app.delivery

import co.velverel.app.promotions.PromotionQuote

data class DeliveryReceipt(
    val id: String,
    val status: String,
    val products: Long,
    val fee: Long,
    val total: Long,
    val location: String?,
    val address: String,
    val items: List<DeliveryItem>,
    val updatedAt: String? = null,
    val payment: DeliveryPayment? = null,
    val expiresAt: String? = null,
    val paymentQRURL: String? = null,
    val serviceHours: DeliveryServiceHours? = null,
    val promotion: PromotionQuote? = null,
)
