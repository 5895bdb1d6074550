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
