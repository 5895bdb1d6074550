/*
 * Shows whether the customer's order data authorization is saved and lets them give it, as a card
 * or inside a full-screen dialog. The card loads the authorization in an effect keyed on the
 * client, the client's generation and a local attempt counter. Bumping that counter is how both
 * retry and the refresh after accepting happen. The dialog wraps the card with a top bar and a
 * close button, all routed to one close callback.
 */
package co.velverel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import co.velverel.app.identity.AccountOrderPrivacy
import co.velverel.app.identity.CustomerPrivacyAuthorizationClient
import co.velverel.app.ui.design.CommerceBackButton
import co.velverel.app.ui.design.CommerceCard
import co.velverel.app.ui.design.CommerceConsent
import co.velverel.app.ui.design.CommerceScaffold
import co.velverel.app.ui.design.CommerceSupportingText
import co.velverel.app.ui.design.CommerceTopAppBar
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun AccountOrderPrivacyCard(client: CustomerPrivacyAuthorizationClient) {
    // Each new generation value recreates the remembered state below, so nothing from the previous
    // generation carries over.
    val generation by client.generation.collectAsStateWithLifecycle()
    var privacy by remember(generation) { mutableStateOf<AccountOrderPrivacy?>(null) }
    var acknowledged by remember(generation) { mutableStateOf(false) }
    var loading by remember(generation) { mutableStateOf(true) }
    var error by remember(generation) { mutableStateOf<String?>(null) }
    // Not keyed on generation, so the counter keeps counting across generations; only its changes
    // matter, as a key of the effect.
    var attempt by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    // Runs again whenever any key changes, and a restart cancels the previous load.
    LaunchedEffect(client, generation, attempt) {
        // Clearing everything first keeps a stale authorization or error from showing while the
        // new load runs.
        loading = true
        acknowledged = false
        privacy = null
        error = null
        try {
            privacy = client.loadOrderAuthorization()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the load on a key change or when the card leaves
            // composition is not reported as a failure.
            throw e
        } catch (e: Exception) {
            error = "No pudimos comprobar tu autorización. Vuelve a intentarlo."
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner text never sticks.
            loading = false
        }
    }

    CommerceCard {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Autorización de tus pedidos", style = MaterialTheme.typography.titleLarge)
            if (loading) {
                Text("Comprobando autorización…")
            } else if (privacy?.saved == true) {
                Text(
                    "Tu autorización está guardada",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium
                )
                CommerceSupportingText("Se aplica a tus recogidas y domicilios. No necesitas aceptarla en cada pedido.")
            } else {
                privacy?.let { current ->
                    current.policies.forEachIndexed { index, policy ->
                        TextButton(onClick = { uriHandler.openUri(policy.policyUrl) }) {
                            // Labels are chosen by position: the first policy gets the account
                            // notice label, the second pickup and the third delivery.
                            Text(listOf("Aviso de cuenta", "Aviso de recogidas", "Aviso de domicilios")[index])
                        }
                    }
                    CommerceConsent(
                        "He leído los avisos y autorizo el tratamiento de mis datos para mi cuenta y mis pedidos.",
                        acknowledged,
                        { acknowledged = it }
                    )
                    val canAccept = acknowledged && !loading
                    Button(
                        onClick = {
                            scope.launch {
                                // Setting loading switches the card to the checking text, which
                                // removes this button until the request ends.
                                loading = true
                                error = null
                                try {
                                    client.acceptOrderAuthorization(current)
                                    // On success, bumping the counter restarts the effect, which
                                    // reloads and should then show the saved state.
                                    attempt++
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    error = "No pudimos confirmar la autorización. Vuelve a intentarlo."
                                } finally {
                                    loading = false
                                    // The box is unticked after every attempt, so after a failure
                                    // the customer must tick it again before retrying.
                                    acknowledged = false
                                }
                            }
                        },
                        enabled = canAccept,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Autorizar")
                    }
                }
            }
            // Drawn below whichever branch is showing. The retry bumps the counter, which reloads
            // the authorization even if the failure came from accepting.
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = { attempt++ }) {
                    Text("Reintentar")
                }
            }
        }
    }
}

@Composable
fun AccountOrderPrivacyDialog(client: CustomerPrivacyAuthorizationClient, onClose: () -> Unit) {
    // Dismissing by back or by tapping outside also calls onClose.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        CommerceScaffold(topBar = { CommerceTopAppBar(title = { Text("Privacidad") }, navigationIcon = { CommerceBackButton(onClose) }) }) { padding ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Because the card is inside this dialog, closing the dialog cancels any load or
                // accept in progress.
                AccountOrderPrivacyCard(client)
                OutlinedButton(
                    onClick = onClose,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Cerrar")
                }
            }
        }
    }
}

/*
 * Holds fixed Spanish labels as composable lambdas that callers pass directly as content slots, so
 * each label is defined once and every call simply emits one Text.
 */
internal val saveAuthorizationButtonContent: @Composable RowScope.() -> Unit = { Text("Guardar autorización") }

internal val recheckTextButtonContent: @Composable RowScope.() -> Unit = { Text("Volver a comprobar") }

/**
 * Unlike the button labels, this one takes no RowScope receiver.
 */
internal val accountAndPrivacyTitleContent: @Composable () -> Unit = { Text("Cuenta y privacidad") }

internal val backToRequestButtonContent: @Composable RowScope.() -> Unit = { Text("Volver a mi solicitud") }
