/*
 * Compose screens for delivery orders: a one-time confirmation after creation, a per-session
 * history list, and the card that renders each order. The history screen keeps its list, flags and
 * error in remembered state that both `load` and the UI read. `load` fetches through
 * `DeliveryClient.history`. It runs when the session key changes, on pull-to-refresh and on retry,
 * and a loading flag drops any call that overlaps one in progress. The file also has a helper that
 * picks the newest usable tracking event from an order.
 */
package co.velverel.app.delivery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.velverel.app.ui.design.CommerceActionButton
import co.velverel.app.ui.design.CommerceBackButton
import co.velverel.app.ui.design.CommerceLoading
import co.velverel.app.ui.design.CommerceNotice
import co.velverel.app.ui.design.CommerceScaffold
import co.velverel.app.ui.design.CommerceTone
import co.velverel.app.ui.design.CommerceTopAppBar
import co.velverel.app.ui.design.OrderRefreshBox
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Shows the receipt code, then a PIN line only when `deliveryProof` is non-null, then the items
 * one per line, such as "2× Collar". Navigation is left to the two callbacks.
 */
@Composable
fun DeliveryCreatedScreen(receipt: DeliveryReceipt, onPublicReceipt: () -> Unit, onHistory: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Domicilio creado.", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text("Guarda tu código y el PIN. Esta confirmación no se vuelve a mostrar.")
        CommerceNotice(
            title = "Entrega por seguridad",
            body = "El repartidor ingresará el código y el PIN al recibir el pedido.",
            tone = CommerceTone.Info,
        )
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(receipt.receiptCode, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                receipt.deliveryProof?.let {
                    Text("PIN de entrega: $it", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                }
                Text(receipt.items.joinToString("\n") { "${it.quantity}× ${it.title}" })
            }
        }
        CommerceActionButton("Abrir recibo público", onPublicReceipt, modifier = Modifier.fillMaxWidth())
        OutlinedButton(onClick = onHistory, modifier = Modifier.fillMaxWidth()) { Text("Ver mis domicilios") }
    }
}
@Composable
fun DeliveryHistoryScreen(client: DeliveryClient, session: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // `loaded` turns true only after a successful fetch, which separates an account with no orders
    // from data that never arrived.
    var orders by remember { mutableStateOf<List<DeliveryReceipt>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // A silent load hides the refresh indicator, keeps the current error and,
    // when it fails while orders are already shown, reports nothing.
    suspend fun load(silent: Boolean = false) {
        // Re-entrancy guard: a refresh or retry started during a fetch returns at once, so only
        // one history request runs at a time per screen instance.
        if (loading) return
        // A silent load sets `refreshing` to false, so the pull indicator stays hidden.
        loading = true; refreshing = !silent
        if (!silent) error = null
        try {
            val next = client.history(session)
            orders = next
            loaded = true
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Session errors, recognised by failure code or by message, clear the list so orders
            // tied to the old session are no longer shown.
            if (e is DeliveryFailure && e.code in setOf(
                    "CUSTOMER_SESSION_REQUIRED",
                    "CUSTOMER_SESSION_CHANGED",
                    "SESSION_EXPIRED",
                ) || e.message == "CUSTOMER_SESSION_CHANGED"
            ) orders = emptyList()
            // The `finally` block still resets both flags after this return. Because a session
            // error has already emptied `orders`, a silent load that hits one still sets the
            // error.
            if (silent && orders.isNotEmpty()) return
            error = deliveryError(e)
        } finally {
            loading = false
            refreshing = false
        }
    }

    // Keyed on `session`, so a new session cancels the running effect and starts a fresh,
    // non-silent load.
    LaunchedEffect(session) { load() }
    CommerceScaffold(
        topBar = {
            CommerceTopAppBar(
                title = { Text("Mis domicilios") },
                navigationIcon = { CommerceBackButton(onBack) },
            )
        },
    ) { padding ->
        OrderRefreshBox(
            refreshing = refreshing,
            onRefresh = { scope.launch { load() } },
            modifier = Modifier.padding(padding),
        ) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The spinner appears only before the first success. Later loads show through the
                // refresh indicator and leave the current list in place.
                if (loading && !loaded) CommerceLoading("Cargando domicilios…")
                error?.let {
                    CommerceNotice(
                        title = "No pudimos actualizar",
                        body = it,
                        true,
                    )
                    // Disabled while a load runs, which matches the guard inside `load`.
                    TextButton(onClick = { scope.launch { load() } }, enabled = !loading) { Text("Reintentar") }
                }
                // The empty-state text needs a completed load and no error, so it never appears
                // alongside the failure notice or before data arrives.
                if (loaded && error == null && orders.isEmpty()) Text("No hay domicilios para mostrar en esta cuenta.")
                orders.forEach { DeliveryOrderCard(it) }
            }
        }
    }
}
@Composable
fun DeliveryOrderCard(order: DeliveryReceipt) {
    Card(shape = RoundedCornerShape(22.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(order.receiptCode, fontWeight = FontWeight.Bold)
            // The status label and the delivery label are joined with a middle dot, for example
            // "status · delivery".
            Text("${deliveryStatusLabel(order.status)} · ${deliveryDeliveryLabel(order)}")
            Text(order.items.joinToString(", ") { "${it.quantity}× ${it.title}" })
            // The security notice appears only when the helper returns text for this order.
            deliveryDeliveryProofText(order)?.let {
                CommerceNotice(
                    title = "Seguridad de entrega",
                    body = it,
                    tone = CommerceTone.Info,
                )
            }
            order.publicReceiptUrl?.let {
                // The URL is wrapped in `CommerceUri` first. If that throws, `runCatching` absorbs
                // it and nothing opens.
                TextButton(onClick = { runCatching { CommerceUri(it) }.onSuccess { safeUrl -> openExternalUrl(safeUrl) } }) { Text("Recibo público") }
            }
        }
    }
}
/**
 * Walks the tracking list from the end and returns the last event that has a non-blank status and
 * a timestamp that parses to epoch millis. For [A valid, B with blank status] it returns A, and it
 * returns null when no event qualifies.
 */
private fun latestTrackingEvent(order: DeliveryReceipt): DeliveryTrackingEvent? {
    return order.tracking.asReversed().firstOrNull {
        it.status.isNotBlank() && it.occurredAt.toEpochMilliOrNull() != null
    }
}
