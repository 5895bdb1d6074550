/*
 * Forwards its history client, session and history state holders unchanged to refreshHistory,
 * giving a history reload that skips the sign-in steps; the same refreshHistory call runs after a
 * completed sign-in.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState

import co.velverel.app.identity.CustomerPickupHistoryClient
import co.velverel.app.identity.CustomerPickupHistoryItem
import co.velverel.app.identity.CustomerSession

internal suspend fun refreshHistoryOnly(
    historyClient: CustomerPickupHistoryClient,
    customerSession: CustomerSession,
    historyLoading: MutableState<Boolean>,
    historyRefreshing: MutableState<Boolean>,
    historyMessage: MutableState<String?>,
    history: MutableState<List<CustomerPickupHistoryItem>>,
    historyLoaded: MutableState<Boolean>,
) {
    refreshHistory(
        historyClient, customerSession,
        historyLoading, historyRefreshing, historyMessage, history, historyLoaded,
    )
}
