/*
 * Decides whether a saved pickup request must be resolved before the normal content is shown, and
 * drives that resolution. PickupRecoveryEntry asks the actions for an outcome and shows
 * PickupRecoveryScreen until that outcome is EMPTY. The screen turns each outcome into a notice
 * and the buttons it allows. Each button runs a suspending action, and the outcome it returns goes
 * back through onOutcome into the entry's state, so the screen redraws. COMPLETED ends in EMPTY
 * via onCompleted, handing control back to the content.
 */
package co.velverel.app.pickup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import co.velverel.app.pickup.PickupRecoveryActions
import co.velverel.app.pickup.PickupRecoveryOutcome
import co.velverel.app.promotions.promotionMessage
import co.velverel.app.ui.design.CommerceBackButton
import co.velverel.app.ui.design.CommerceLoading
import co.velverel.app.ui.design.CommerceNotice
import kotlinx.coroutines.launch

/**
 * The state is recreated as null whenever actions or generation change, and the effect re-runs
 * inspect for the same keys, so bumping generation forces a fresh check. While the state is null
 * the recovery screen is shown, so content appears only after inspect returns EMPTY. The
 * completion callback sets EMPTY before calling onCompleted, so content shows even if the caller
 * does nothing.
 */
@Composable
fun PickupRecoveryEntry(actions: PickupRecoveryActions, generation: Long, onBack: () -> Unit, onCompleted: () -> Unit, content: @Composable () -> Unit) { val state = androidx.compose.runtime.remember(actions, generation) { androidx.compose.runtime.mutableStateOf<PickupRecoveryOutcome?>(null) }; LaunchedEffect(actions, generation) { state.value = actions.inspect() }; if (state.value == PickupRecoveryOutcome.EMPTY) content() else PickupRecoveryScreen(state.value, actions, onBack, { state.value = PickupRecoveryOutcome.EMPTY; onCompleted() }, { state.value = it }) }
/**
 * busy is shared by the recover and resend buttons, so both are disabled while either call runs.
 * The effect keyed on outcome calls onCompleted on each change to COMPLETED, which in the entry
 * swaps this screen for its content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PickupRecoveryScreen(outcome: PickupRecoveryOutcome?, actions: PickupRecoveryActions, onBack: () -> Unit, onCompleted: () -> Unit, onOutcome: (PickupRecoveryOutcome) -> Unit) { val scope = rememberCoroutineScope(); val busy = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }; androidx.activity.compose.BackHandler { onBack() }; LaunchedEffect(outcome) { if (outcome == PickupRecoveryOutcome.COMPLETED) onCompleted() }; Scaffold(topBar = { TopAppBar(title = {}, navigationIcon = { CommerceBackButton(onBack) }) }) { paddingValues -> Column(Modifier.fillMaxSize().padding(paddingValues).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
    if (outcome == PickupRecoveryOutcome.PROMOTION_REJECTED) {
        // The third argument is true here and, below, only for CORRUPT, STORAGE_ERROR and
        // SESSION_INVALID.
        CommerceNotice("Revisa el código promocional", promotionMessage(actions.promotionRejection), true)
        Text("No se creó el pedido ni se consumió el código. Conservamos tu carrito.")
        // This branch offers only a fresh inspect; recover and resend are not shown, and leaving
        // goes through the top bar or system back.
        Button(onClick = { scope.launch { onOutcome(actions.inspect()) } }) { Text("Verificar de nuevo") }
    } else {
        // A null outcome reaches recoveryMessage, which gives the in-review text while the first
        // inspect is still pending.
        CommerceNotice("Conservamos tu solicitud", recoveryMessage(outcome, actions.enabled), outcome in setOf(PickupRecoveryOutcome.CORRUPT, PickupRecoveryOutcome.STORAGE_ERROR, PickupRecoveryOutcome.SESSION_INVALID))
        Text("Resuelve esta solicitud antes de confirmar otra. Puedes volver al catálogo y editar tu carrito.", Modifier.semantics { liveRegion = LiveRegionMode.Polite })
    // Example: RATE_LIMITED with enabled true and nothing running gives true; OTHER_IDENTITY or
    // LEGACY gives false whatever else holds.
    val canRecover = actions.enabled && !busy.value && outcome in setOf(PickupRecoveryOutcome.PENDING, PickupRecoveryOutcome.NOT_AVAILABLE, PickupRecoveryOutcome.RATE_LIMITED, PickupRecoveryOutcome.STORAGE_ERROR)
    // busy is set before launching so the button is disabled on the next recomposition; the
    // finally clears it even when recover throws or the scope is cancelled.
    Button(onClick = { busy.value = true; scope.launch { try { onOutcome(actions.recover()) } finally { busy.value = false } } }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = canRecover) {
        if (busy.value) CommerceLoading("Consultando…") else Text("Recuperar confirmación")
    }
    if (outcome == PickupRecoveryOutcome.NOT_AVAILABLE) {
        Text("Aún no podemos verificar si se creó. Puedes reenviar exactamente la solicitud guardada; usaremos la misma referencia para evitar duplicarla.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // This button checks only enabled and busy, not the outcome set, and is shown only for
        // NOT_AVAILABLE.
        OutlinedButton(onClick = { busy.value = true; scope.launch { try { onOutcome(actions.retryOriginal()) } finally { busy.value = false } } }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = actions.enabled && !busy.value) { Text("Reenviar solicitud guardada") }
    }
    // BUSY offers only a new inspect, whose result replaces the outcome.
    if (outcome == PickupRecoveryOutcome.BUSY) OutlinedButton(onClick = { scope.launch { onOutcome(actions.inspect()) } }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Verificar de nuevo") }
    TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Volver al catálogo") }
    } } } }
/**
 * Outcomes with a fixed cause match first, so their text ignores enabled. Example: RATE_LIMITED
 * with enabled false yields the configuration text, not the wait text, while STORAGE_ERROR with
 * enabled false still yields the storage text.
 */
private fun recoveryMessage(outcome: PickupRecoveryOutcome?, enabled: Boolean) = when (outcome) {
    null, PickupRecoveryOutcome.BUSY -> "Estamos revisando la solicitud guardada."
    PickupRecoveryOutcome.CORRUPT -> "No pudimos leer la solicitud guardada de forma segura. No la hemos borrado. Contacta la sede para resolverla."
    PickupRecoveryOutcome.OTHER_IDENTITY -> "La solicitud pertenece a otra sesión. Vuelve a la identidad con la que la creaste para recuperarla."
    PickupRecoveryOutcome.SESSION_INVALID -> "Tu sesión venció o no pudimos verificarla. Inicia sesión de nuevo para recuperar la solicitud de esa cuenta."
    PickupRecoveryOutcome.LEGACY -> "Esta solicitud se guardó con una versión anterior y no permite recuperar el código aquí. Contacta la sede para resolverla."
    PickupRecoveryOutcome.STORAGE_ERROR -> "No pudimos guardar o leer la confirmación en este dispositivo. Conservamos la solicitud; libera espacio o reintenta."
    else -> when { !enabled -> "Hay una solicitud guardada. La recuperación no está disponible en esta configuración; no confirmes otra solicitud. Contacta la sede para resolverla."
        outcome == PickupRecoveryOutcome.RATE_LIMITED -> "Hiciste varios intentos. Espera antes de volver a consultar; conservamos tu solicitud."
        outcome == PickupRecoveryOutcome.NOT_AVAILABLE -> "No pudimos verificar la confirmación. Esto no significa que la solicitud no exista."
        // Outcomes not matched above, such as PENDING when enabled, reach the generic text on the
        // next line.
        outcome == PickupRecoveryOutcome.INVALID_REQUEST -> "No pudimos verificar la solicitud guardada. Contacta la sede para resolverla."
        else -> "No pudimos confirmar tu solicitud. Conservamos tus datos." } }
