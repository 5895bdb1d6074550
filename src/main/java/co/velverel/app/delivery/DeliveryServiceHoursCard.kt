/*
 * Renders delivery service hours in a card. The decoded title, message and locations show only
 * while the hours are fresh, or always when historical is true. Otherwise the card shows fixed
 * fallback text and no locations. A once-per-second clock kept in composition state drives the
 * freshness check.
 */
package co.velverel.app.delivery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.velverel.app.ui.design.CommerceCard
import co.velverel.app.ui.design.CommerceDetail
import kotlinx.coroutines.delay

@Composable
fun DeliveryServiceHoursCard(hours: DeliveryServiceHours?, historical: Boolean = false) {
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Ticks every second so stale hours drop out of view.
    LaunchedEffect(hours) {
        // The loop never ends on its own; it stops only when the effect is cancelled, when hours
        // changes or the card leaves composition.
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Null or stale hours collapse to null here, so the lines below fall back to the companion's
    // default title and message and list no locations.
    val visibleHours = hours?.takeIf { historical || it.fresh(now) }
    CommerceCard {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Historical cards skip the freshness check, so they may show long-expired hours; this
            // label marks them as past.
            if (historical) Text("Al recibir esta solicitud", style = MaterialTheme.typography.labelSmall)
            Text(visibleHours?.title ?: DeliveryServiceHours.fallbackTitle, style = MaterialTheme.typography.titleMedium)
            Text(visibleHours?.message ?: DeliveryServiceHours.fallbackMessage, style = MaterialTheme.typography.bodyMedium)
            visibleHours?.locations.orEmpty().forEach { location -> CommerceDetail(location.name, location.line) }
        }
    }
}
