/*
 * Runs one customer sign-in against the current privacy policy version and mirrors the outcome
 * into Compose state. A completed sign-in authenticates the customer and reloads pickup history;
 * otherwise consent stays pending, and failures become Spanish messages.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState

import co.velverel.app.identity.CustomerAccountSignIn
import co.velverel.app.identity.CustomerOAuthError
import co.velverel.app.identity.CustomerPickupHistoryClient
import co.velverel.app.identity.CustomerPickupHistoryItem
import co.velverel.app.identity.CustomerPrivacyAuthorizationError
import co.velverel.app.identity.CustomerSession
import co.velverel.app.pickup.PickupPrivacyPolicy

import java.util.concurrent.CancellationException

internal suspend fun signInCustomer(
    accountSignIn: CustomerAccountSignIn?,
    root: Boolean,
    signingIn: MutableState<Boolean>,
    message: MutableState<String?>,
    privacyPolicy: MutableState<PickupPrivacyPolicy?>,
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
    // The busy flag is cleared again in finally, so it drops on success, failure or cancellation;
    // the old message is wiped first.
    signingIn.value = true
    message.value = null
    try {
        // privacyPolicy and accountSignIn must be set beforehand; a false result from signIn means
        // consent is still needed.
        val policy = privacyPolicy.value!!
        val completed = accountSignIn!!.signIn(policy.version)
        needsConsent.value = !completed
        privacyAccepted.value = false
        if (completed) {
            authenticated.value = true
            // Only the root screen jumps to the overview page.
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
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a sign-in error.
        throw error
    } catch (error: Exception) {
        // Consent is read back from accountSignIn here. The three OAuth errors match by identity,
        // privacy authorization errors match by type, and anything else gets generic text.
        needsConsent.value = accountSignIn!!.needsConsent
        message.value = when (error) {
            CustomerOAuthError.Cancelled -> "El inicio de sesión fue cancelado."
            CustomerOAuthError.InvalidCallback ->
                "Google completó la autenticación, pero el retorno no pudo validarse."
            CustomerOAuthError.Expired ->
                "El inicio de sesión tardó demasiado. Inténtalo de nuevo."
            is CustomerPrivacyAuthorizationError ->
                "No pudimos comprobar la autorización de esta cuenta. Inténtalo de nuevo."
            else -> "No pudimos completar el inicio con Google. Inténtalo de nuevo."
        }
    } finally {
        signingIn.value = false
    }
}
