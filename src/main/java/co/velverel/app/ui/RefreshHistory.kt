/*
 * Loads the signed-in customer's pickup history into Compose state: the first load shows the
 * loading flag, later ones the refreshing flag. A result is kept only if the session did not
 * change meanwhile; failures become a Spanish message and keep the last list.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState
import co.velverel.app.identity.CustomerPickupHistoryClient
import co.velverel.app.identity.CustomerPickupHistoryError
import co.velverel.app.identity.CustomerPickupHistoryItem
import co.velverel.app.identity.CustomerSession
import java.util.concurrent.CancellationException

internal suspend fun refreshHistory(
    historyClient: CustomerPickupHistoryClient,
    customerSession: CustomerSession,
    historyLoading: MutableState<Boolean>,
    historyRefreshing: MutableState<Boolean>,
    historyMessage: MutableState<String?>,
    history: MutableState<List<CustomerPickupHistoryItem>>,
    historyLoaded: MutableState<Boolean>,
) {
    val generation = customerSession.generation.value
    if (historyLoaded.value) historyRefreshing.value = true else historyLoading.value = true
    historyMessage.value = null
    try {
        val items = historyClient.load()
        if (customerSession.generation.value != generation) return
        history.value = items
        historyLoaded.value = true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        historyMessage.value = when (error) {
            CustomerPickupHistoryError.Offline -> "Sin conexión. Revisa tu red y vuelve a intentarlo."
            CustomerPickupHistoryError.SessionRequired -> "Tu sesión venció. Inicia sesión de nuevo para ver tus recogidas."
            else -> "No pudimos cargar tus recogidas. Inténtalo de nuevo."
        }
    } finally {
        historyLoading.value = false
        historyRefreshing.value = false
    }
}
