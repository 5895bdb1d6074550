/*
 * Submits a new delivery built from the form states and hands the receipt to onConfirmed; failures
 * get the same handling as the retry path, clearing a rejected promotion and refreshing pending.
 */
package co.velverel.app.delivery

import androidx.compose.runtime.MutableState
import co.velverel.app.promotions.PromotionQuote
import co.velverel.app.promotions.promotionRejections

internal suspend fun submitDeliveryRequest(
    onConfirmed: (DeliveryReceipt) -> Unit,
    client: DeliveryClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    name: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    instructions: MutableState<String>,
    point: MutableState<DeliveryPoint?>,
    checkout: MutableState<DeliveryCheckout?>,
    paymentMethod: MutableState<String>,
    promotion: MutableState<PromotionQuote?>,
    promotionUnresolved: MutableState<Boolean>,
    pending: MutableState<Boolean>,
) {
    // busy is set before the try and reset after the catch, so it returns to false whether the
    // submit succeeds or throws.
    busy.value = true
    error.value = null
    try {
        // A null point, checkout or policy throws inside the try, so it reaches error like a
        // client failure; the quote may be null and is passed as is.
        onConfirmed(
            client.submit(
                name.value,
                phone.value,
                address.value,
                instructions.value,
                point.value!!,
                checkout.value!!.policy!!,
                false,
                paymentMethod.value,
                checkout.value?.quote,
                promotion.value,
            )
        )
    } catch (e: Exception) {
        if ((e as? DeliveryFailure)?.code in promotionRejections) {
            promotion.value = null
            promotionUnresolved.value = true
        }
        error.value = deliveryError(e)
        // The pending lookup runs only after a failed submit.
        pending.value = runCatching { client.pending() }.getOrDefault(true)
    }
    busy.value = false
}
