/*
 * Loads the delivery history for one public id into Compose state: a call while busy is dropped;
 * success replaces the orders and marks them loaded, failure only sets the deliveryError message.
 */
package co.velverel.app.delivery

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun deliveryHistoryLoad(
    client: DeliveryClient,
    publicId: String,
    busy: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    orders: MutableState<List<DeliveryReceipt>>,
    loaded: MutableState<Boolean>,
) {
    if (busy.value) return
    busy.value = true; refreshing.value = true; error.value = null
    try {
        orders.value = client.history(publicId)
        loaded.value = true
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        error.value = deliveryError(e)
    } finally { busy.value = false; refreshing.value = false }
}
