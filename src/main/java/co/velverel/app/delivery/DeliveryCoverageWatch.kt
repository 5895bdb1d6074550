/*
 * Every 30 seconds, refreshes service hours and promotion availability for the checked delivery
 * point and leaves the rest of the checkout unchanged. A round runs only when nothing is busy, a
 * checkout exists and the checked point equals pointState.
 */
package co.velverel.app.delivery

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private suspend fun deliveryCoverageWatch(
    client: DeliveryClient,
    checkedPoint: MutableState<DeliveryPoint?>,
    busy: MutableState<Boolean>,
    checkout: MutableState<DeliveryCheckout?>,
    pointState: MutableState<DeliveryPoint?>,
) {
    while (true) {
        val point = checkedPoint.value
        if (
            !busy.value &&
                checkout.value != null &&
                point != null &&
                point == pointState.value
        ) {
            try {
                val result = client.checkout(point)
                // Checked again after the call because busy or either point may have changed
                // meanwhile, and a result for an outdated point is dropped.
                if (
                    !busy.value &&
                        checkedPoint.value == point &&
                        pointState.value == point
                ) {
                    checkout.value =
                        checkout.value?.copy(
                            serviceHours = result.serviceHours,
                            promotionCodesAvailable =
                                result.promotionCodesAvailable,
                        )
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the coroutine ends this loop.
                throw e
            } catch (e: Exception) {
                // A failed refresh keeps the current checkout until the next round
            }
        }
        delay(30_000)
    }
}
