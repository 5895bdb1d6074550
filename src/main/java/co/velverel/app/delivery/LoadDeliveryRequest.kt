/*
 * Builds a callback that runs load with the given scope, client and states; nothing runs until it
 * is invoked, and each call passes the same state holders, so load sees their current values.
 */
package co.velverel.app.delivery

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun loadDeliveryRequest(
    scope: CoroutineScope,
    client: DeliveryClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    pending: MutableState<Boolean>,
    checkout: MutableState<DeliveryCheckout?>,
    center: MutableState<DeliveryPoint>,
): () -> Unit = {
    // The loader only ever writes an origin's point into center, never null.
    @Suppress("UNCHECKED_CAST")
    loadDeliveryRequest(scope, client, busy, error, pending, checkout, center as MutableState<DeliveryPoint?>)
}
