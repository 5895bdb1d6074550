/*
 * Sends a cancellation request for an order and writes the outcome into Compose state holders. On
 * success it stores the returned cancellation, leaves editing, clears the error and refreshes. A
 * null client or null result is turned into a failure. CancellationException is rethrown, and
 * sending is reset on every path.
 */
package co.velverel.app.orders

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun submitOrderCancellation(
    client: MyOrdersClient?,
    order: MyOrder,
    refresh: () -> Unit,
    requestKey: MutableState<String>,
    reason: MutableState<String>,
    received: MutableState<OrderCancellation?>,
    editing: MutableState<Boolean>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        client?.requestCancellation(order.publicId, requestKey.value, reason.value)
            ?.also { received.value = it; editing.value = false; error.value = null; refresh() }
            ?: throw CancellationRequestFailure()
    } catch (caught: CancellationException) { throw caught } catch (failure: Exception) {
        val cancellationFailure = failure as? CancellationRequestFailure
        error.value = if (cancellationFailure?.changed == true) "El pedido cambió. Actualiza su estado antes de continuar." else "No pudimos confirmar el envío. Conservamos tu motivo; reintenta para consultar el resultado sin duplicarlo."
        // Only a changed order triggers a refresh. Other failures leave reason and requestKey
        // untouched, so a retry sends the same key.
        if (cancellationFailure?.changed == true) refresh()
    } finally { sending.value = false }
}
