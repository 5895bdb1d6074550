/*
 * Hands the client, focusedId and all MutableState holders to loadMyOrders without changing any of
 * them. This matches the onStart, retry and more calls exactly.
 */
package co.velverel.app.orders

import androidx.compose.runtime.MutableState

private suspend fun loadMyOrdersReload(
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
    // Without refresh = true, this runs the same path as loadMyOrdersOnStart rather than the
    // refresh path.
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
    )
}
