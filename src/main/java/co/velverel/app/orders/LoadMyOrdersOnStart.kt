/*
 * Passes all ten arguments straight to loadMyOrders. Each MutableState goes by reference, so any
 * value loadMyOrders writes to busy, error, rows, more, loaded or signIn lands in the caller's
 * state.
 */
package co.velverel.app.orders

import androidx.compose.runtime.MutableState

private suspend fun loadMyOrdersOnStart(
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
    // No refresh argument is given, so loadMyOrders's default for it applies here.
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
