/*
 * Asks the client for a promotion quote for code in the delivery context, at the current point,
 * which may still be null.
 */
package co.velverel.app.delivery

import androidx.compose.runtime.MutableState
import co.velverel.app.promotions.PromotionQuote

internal suspend fun lookupDeliveryPromotion(
    code: String,
    client: DeliveryClient,
    point: MutableState<DeliveryPoint?>,
): PromotionQuote? = client.promotion(code, "delivery", point.value)
