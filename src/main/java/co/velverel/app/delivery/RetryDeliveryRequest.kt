/*
 * Retries a delivery request through the client and hands the receipt to onConfirmed; on failure
 * it records the error, drops a rejected promotion and refreshes pending, with busy set for the
 * whole call.
 */
package co.velverel.app.delivery

import androidx.compose.runtime.MutableState
import co.velverel.app.promotions.PromotionQuote
import co.velverel.app.promotions.promotionRejections

internal suspend fun retryDeliveryRequest(
    onConfirmed: (DeliveryReceipt) -> Unit,
    client: DeliveryClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    promotion: MutableState<PromotionQuote?>,
    promotionUnresolved: MutableState<Boolean>,
    pending: MutableState<Boolean>,
) {
    busy.value = true
    error.value = null
    try {
        onConfirmed(client.retry())
    } catch (e: Exception) {
        // The code is null for exceptions other than DeliveryFailure; a listed code clears the
        // quote and marks it unresolved.
        if ((e as? DeliveryFailure)?.code in promotionRejections) {
            promotion.value = null
            promotionUnresolved.value = true
        }
        error.value = deliveryError(e)
        // If the pending check also fails, pending is taken as true.
        pending.value = runCatching { client.pending() }.getOrDefault(true)
    }
    busy.value = false
}
