/*
 * Fetches a fresh checkout while raising busy and clearing the error, then resets the coverage
 * check and bumps a retry counter.
 */
package co.velverel.app.delivery

import androidx.compose.runtime.MutableState

private suspend fun deliveryRequestCheckout(
    client: DeliveryClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    checkout: MutableState<DeliveryCheckout?>,
    checkedPoint: MutableState<DeliveryPoint?>,
    covered: MutableState<Boolean>,
    coverageRetry: MutableState<Int>,
) {
    busy.value = true
    error.value = null
    try {
        checkout.value = client.checkout()
    } catch (e: Exception) {
        // A failed fetch leaves checkout null, so no stale checkout outlives the error.
        error.value = deliveryError(e)
        checkout.value = null
    } finally {
        busy.value = false
    }
    // Runs after success or failure alike, so the point must be checked again.
    checkedPoint.value = null
    covered.value = false
    coverageRetry.value++
}
