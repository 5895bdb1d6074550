/*
 * Delegates to loadMyOrders with every argument as received. No refresh flag is passed, and no
 * logic of its own touches rows or more.
 */
package co.velverel.app.orders

import androidx.compose.runtime.MutableState

private suspend fun loadMyOrdersMore(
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
    // Whether rows grows or is replaced is decided entirely inside loadMyOrders, since this call
    // adds nothing of its own.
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
