/*
 * Passes the same ten arguments unchanged to loadMyOrders and adds nothing else. The call is
 * identical to the one made in loadMyOrdersOnStart.
 */
package co.velverel.app.orders

import androidx.compose.runtime.MutableState

private suspend fun loadMyOrdersRetry(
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
    // refresh is omitted, so any state update comes from loadMyOrders writing into the caller's
    // holders.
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
