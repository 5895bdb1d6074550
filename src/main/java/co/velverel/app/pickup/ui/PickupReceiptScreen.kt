/*
 * Shows the current pickup receipt and keeps it current by polling a tracking client. The screen
 * holds three pieces of state: a busy flag, a refresh-indicator flag and an optional status
 * message. It passes them to one suspend refresh routine, which is called from three places: the
 * automatic refresher, pull-to-refresh and a retry button. Refreshed receipts go back to the
 * caller through onUpdated. A tracking-unavailable failure calls onClear instead, leaving the
 * caller to decide what receipt, if any, to pass next.
 */
package co.velverel.app.pickup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import co.velverel.app.orders.OrderProgressView
import co.velverel.app.orders.orderProgress
import co.velverel.app.pickup.PickupOrderError
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupTrackingClient
import co.velverel.app.promotions.PromotionSummary
import co.velverel.app.promotions.PromotionQuote
import co.velverel.app.ui.design.BrandHeader
import co.velverel.app.ui.design.CheckoutAmountRow
import co.velverel.app.ui.design.CommerceBackButton
import co.velverel.app.ui.design.CommerceCard
import co.velverel.app.ui.design.CommerceDetail
import co.velverel.app.ui.design.CommercePickupCode
import co.velverel.app.ui.design.CommerceScaffold
import co.velverel.app.ui.design.CommerceStateCard
import co.velverel.app.ui.design.CommerceTopAppBar
import co.velverel.app.ui.design.OrderRefreshBox
import co.velverel.app.ui.design.OrderAutoRefresh

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun PickupReceiptScreen(
    receipt: PickupReceipt?,
    trackingClient: PickupTrackingClient?,
    onUpdated: (PickupReceipt) -> Unit,
    onClear: () -> Unit,
    onBack: () -> Unit = {},
    root: Boolean = false,
    itemCount: Int = 0,
    onCart: () -> Unit = {},
    onShop: () -> Unit = {}
) {
    // Refreshes started by pull-to-refresh and the retry button run in this scope, so they are
    // cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Shared guard across all three refresh triggers, so a second request is dropped while one is
    // in flight.
    val busy = remember { mutableStateOf(false) }
    // Drives the pull-to-refresh indicator; only non-quiet refreshes set it.
    val refreshing = remember { mutableStateOf(false) }
    // A non-null message marks the last attempt as failed; it also makes the retry button appear.
    val refreshMessage = remember { mutableStateOf<String?>(null) }

    // Background refreshes run in quiet mode, and the key ties this refresher to the current
    // client and receipt ID.
    OrderAutoRefresh(key = listOf(trackingClient, receipt?.publicID)) {
        refresh(
            receipt = receipt,
            client = trackingClient,
            onUpdated = onUpdated,
            onClear = onClear,
            busy = busy,
            refreshing = refreshing,
            refreshMessage = refreshMessage,
            quiet = true
        )
    }

    // When root is true, the screen is a top-level destination: it shows the brand header with the
    // cart instead of a back button.
    CommerceScaffold(
        topBar = {
            if (root) BrandHeader(itemCount, onCart)
            else CommerceTopAppBar(
                title = { PickupReceiptTitle() },
                navigationIcon = { CommerceBackButton(onBack) }
            )
        }
    ) { padding ->
        OrderRefreshBox(
            refreshing = refreshing.value,
            onRefresh = {
                coroutineScope.launch {
                    // A user-initiated refresh is not quiet, so it shows the indicator and clears
                    // any old message first.
                    refresh(receipt, trackingClient, onUpdated, onClear, busy, refreshing, refreshMessage)
                }
            },
            modifier = Modifier.padding(padding)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                if (root) {
                    Text("Mis solicitudes", style = MaterialTheme.typography.headlineLarge)
                    Text(
                        "Consulta el estado de tus recogidas.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (receipt == null) {
                    CommerceStateCard(
                        "No tienes una recogida vigente.",
                        "Aquí aparecerá el comprobante de tu próxima solicitud.",
                        actionLabel = if (root) "Explorar productos" else null,
                        onAction = onShop
                    )
                    // Still shown with no receipt, so the tracking-unavailable message stays
                    // visible after onClear, if the caller then passes null.
                    refreshMessage.value?.let {
                        Text(
                            it,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                } else {
                    // Terminal summaries are kept only for reference, so they get the retention
                    // note instead of pickup instructions.
                    Text(
                        if (receipt.isTerminalSummary) {
                            "Conservamos este resumen durante 24 horas."
                        } else {
                            "Muestra este código al recoger tu pedido antes de la hora de vencimiento."
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    CommerceCard {
                        OrderProgressView(orderProgress(receipt.status.wireValue, false))
                    }
                    // The code card is left out entirely when the receipt has no pickup code.
                    receipt.pickupCode?.let { code ->
                        CommerceCard {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    "Código de recogida",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelLarge
                                )
                                CommercePickupCode(code)
                            }
                        }
                    }
                    CommerceCard {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // The let block returns Unit whenever promotion is non-null, so the
                            // elvis falls back to the plain Total row only when there is no
                            // promotion.
                            receipt.promotion
                                ?.let {
                                    PromotionSummary(PromotionQuote.decode(it))
                                }
                                ?: CheckoutAmountRow("Total", receipt.totalCop, emphasized = true)
                            ReceiptDetail("Pedido", receipt.publicID)
                            ReceiptDetail("Sede", receipt.location.displayName)
                            ReceiptDetail("Vence", pickupDateText(receipt.expiresAt))
                            ReceiptDetail("Estado", receipt.status.displayName)
                            ReceiptDetail("Actualizado", pickupDateText(receipt.updatedAt))
                        }
                    }
                    // Repeats the early-return guard in refresh, so the button only appears when a
                    // retry could actually do something. It also appears only after a failure has
                    // left a message.
                    if (refreshMessage.value != null &&
                        !receipt.isTerminalSummary &&
                        receipt.trackingToken != null &&
                        trackingClient != null
                    ) {
                        // Disabled while busy, because refresh would silently drop the click
                        // anyway.
                        TextButton(
                            onClick = {
                                coroutineScope.launch {
                                    refresh(
                                        receipt,
                                        trackingClient,
                                        onUpdated,
                                        onClear,
                                        busy,
                                        refreshing,
                                        refreshMessage
                                    )
                                }
                            },
                            enabled = !busy.value
                        ) { RefreshLabel() }
                    }
                    refreshMessage.value?.let {
                        Text(
                            it,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

// A quiet refresh shows no indicator and keeps the current message on failure.
private suspend fun refresh(
    receipt: PickupReceipt?,
    client: PickupTrackingClient?,
    onUpdated: (PickupReceipt) -> Unit,
    onClear: () -> Unit,
    busy: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    refreshMessage: MutableState<String?>,
    quiet: Boolean = false
) {
    // Every trigger passes through here: a refresh already in flight, a missing receipt, a
    // terminal summary, a missing token or a missing client each makes the call a no-op.
    if (
        busy.value ||
        receipt == null ||
        receipt.isTerminalSummary ||
        receipt.trackingToken == null ||
        client == null
    ) return
    busy.value = true
    refreshing.value = !quiet
    // Clearing the message first hides the retry button during the attempt. A generic failure sets
    // the message again, which brings the button back.
    if (!quiet) refreshMessage.value = null
    try {
        // The client result is merged into the existing receipt, and the merged value is handed
        // up. This screen never stores the receipt itself.
        onUpdated(receipt.applying(client.refresh(receipt)))
        refreshMessage.value = null
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of being reported as a
        // failed refresh.
        throw error
    } catch (error: Exception) {
        // This is the only failure that discards the receipt. It sets its message even in quiet
        // mode, because the user must contact the location.
        if (error == PickupOrderError.TrackingUnavailable) {
            onClear()
            refreshMessage.value = "No pudimos verificar esta recogida. Contacta la sede."
        } else if (!quiet) {
            // Other failures keep the receipt unchanged. In quiet mode any earlier message is left
            // as it was.
            refreshMessage.value = "Conservamos el último estado conocido. Intenta de nuevo."
        }
    } finally {
        // Runs on success, failure and cancellation alike, so the busy flag and indicator never
        // stay stuck on.
        busy.value = false
        refreshing.value = false
    }
}

/**
 * One labelled row of the receipt details card, drawn by CommerceDetail.
 */
@Composable
private fun ReceiptDetail(label: String, value: String) {
    CommerceDetail(label, value)
}

@Composable
private fun PickupReceiptTitle() = Text("Mis recogidas")

@Composable
private fun RefreshLabel() = Text("Reintentar")
