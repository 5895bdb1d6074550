/*
 * Delegates the first history load to deliveryHistoryLoad, passing publicId and every state holder
 * through unchanged, in the same order.
 */
package co.velverel.app.delivery

import androidx.compose.runtime.MutableState

private suspend fun deliveryHistoryInitialLoad(
    client: DeliveryClient,
    publicId: String,
    busy: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    orders: MutableState<List<DeliveryReceipt>>,
    loaded: MutableState<Boolean>,
) = deliveryHistoryLoad(client, publicId, busy, refreshing, error, orders, loaded)
