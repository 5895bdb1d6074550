/*
 * Asks the delivery client for a code's promotion quote, always with the fixed "pickup" mode.
 */
package co.velverel.app.pickup.ui

import co.velverel.app.delivery.DeliveryClient
import co.velverel.app.promotions.PromotionQuote

class PromotionLookup(
    private val promotionClient: DeliveryClient,
) {
    suspend operator fun invoke(code: String): PromotionQuote = promotionClient.promotion(code, "pickup")
}
