/*
 * Forwards the client, focusedId and every state holder to loadMyOrders unchanged. Unlike the
 * other loaders, it sets refresh to true.
 */
package co.velverel.app.orders

import androidx.compose.runtime.MutableState

private suspend fun loadMyOrdersRefresh(
    busy: MutableState<Boolean>,
    focusedId: String?,
    client: MyOrdersClient,
    selected: MutableState<String?>,
    showingRefresh: MutableState<Boolean>,
    error: MutableState<String?>,
    rows: MutableState<List<MyOrder>>,
    more: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    signIn: MutableState<Boolean>,
) {
    // The holders are the caller's own objects, not copies, so anything loadMyOrders writes into
    // them, such as rows or showingRefresh, is what the caller then reads.
    loadMyOrders(
        busy = busy,
        focusedId = focusedId,
        client = client,
        selected = selected,
        showingRefresh = showingRefresh,
        error = error,
        rows = rows,
        more = more,
        loaded = loaded,
        signIn = signIn,
        refresh = true,
    )
}
