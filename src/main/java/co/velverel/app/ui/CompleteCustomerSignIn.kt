/*
 * Accepts a pending customer sign-in and, on success, marks the user authenticated, clears both
 * consent flags and refreshes pickup history; any other failure restores the consent flag from the
 * sign-in and shows a retry message.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState
import co.velverel.app.identity.CustomerAccountSignIn
import co.velverel.app.identity.CustomerPickupHistoryClient
import co.velverel.app.identity.CustomerPickupHistoryItem
import co.velverel.app.identity.CustomerSession
import java.util.concurrent.CancellationException

suspend fun completeCustomerSignIn(
    accountSignIn: CustomerAccountSignIn?,
    root: Boolean,
    signingIn: MutableState<Boolean>,
    message: MutableState<String?>,
    needsConsent: MutableState<Boolean>,
    privacyAccepted: MutableState<Boolean>,
    authenticated: MutableState<Boolean>,
    accountPage: MutableState<String>,
    historyClient: CustomerPickupHistoryClient,
    customerSession: CustomerSession,
    historyLoading: MutableState<Boolean>,
    historyRefreshing: MutableState<Boolean>,
    historyMessage: MutableState<String?>,
    history: MutableState<List<CustomerPickupHistoryItem>>,
    historyLoaded: MutableState<Boolean>,
) {
    // Raises the busy flag and clears any earlier message before the attempt, so an old error
    // isn't left beside the new result.
    signingIn.value = true
    message.value = null
    try {
        accountSignIn!!.accept()
        needsConsent.value = false
        privacyAccepted.value = false
        authenticated.value = true
        // Only the root entry point jumps to the overview page; otherwise the current page is
        // kept.
        if (root) accountPage.value = "overview"
        refreshHistory(
            historyClient,
            customerSession,
            historyLoading,
            historyRefreshing,
            historyMessage,
            history,
            historyLoaded,
        )
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a failed
        // sign-in.
        throw cause
    } catch (_: Exception) {
        // Keep the consent prompt in whatever state the sign-in reports and tell the user to retry.
        needsConsent.value = accountSignIn!!.needsConsent
        message.value = "No pudimos confirmar la autorización. Reintenta o vuelve a iniciar sesión."
    } finally {
        // Runs on success, failure and cancellation alike, so the busy flag never stays set after
        // this call ends.
        signingIn.value = false
    }
}
