/*
 * Entry point for loading a customer's pickup history: it passes its seven state holders to
 * refreshHistory in the same order and returns that call's result.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState
import co.velverel.app.identity.CustomerPickupHistoryClient
import co.velverel.app.identity.CustomerPickupHistoryItem
import co.velverel.app.identity.CustomerSession

/**
 * Sign-in completion calls refreshHistory directly with these same arguments rather than going
 * through this wrapper.
 */
suspend fun loadCustomerHistory(
    historyClient: CustomerPickupHistoryClient,
    customerSession: CustomerSession,
    historyLoading: MutableState<Boolean>,
    historyRefreshing: MutableState<Boolean>,
    historyMessage: MutableState<String?>,
    history: MutableState<List<CustomerPickupHistoryItem>>,
    historyLoaded: MutableState<Boolean>,
) = refreshHistory(
    historyClient,
    customerSession,
    historyLoading,
    historyRefreshing,
    historyMessage,
    history,
    historyLoaded,
)
