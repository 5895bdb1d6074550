/*
 * Retries by making exactly the same deliveryHistoryLoad call as the initial load, so a retry
 * behaves just like a first load.
 */
package co.velverel.app.delivery

import androidx.compose.runtime.MutableState

private suspend fun deliveryHistoryRetryLoad(
    client: DeliveryClient,
    publicId: String,
    busy: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    orders: MutableState<List<DeliveryReceipt>>,
    loaded: MutableState<Boolean>,
) = deliveryHistoryLoad(client, publicId, busy, refreshing, error, orders, loaded)
