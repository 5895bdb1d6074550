/*
 * Renders the pickup reservation confirmation inside the shared commerce scaffold, with a back
 * button in the top bar. A null confirmation shows only the title and an unavailable-code card.
 * Otherwise the screen shows a non-null confirmation's pickup code, order details and a button
 * that hands control to onViewReceipt. The persistence flag only adds an error notice and never
 * hides the code, and totals go through the peso formatter at the bottom.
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.velverel.app.pickup.PickupOrderConfirmation
import co.velverel.app.ui.design.CommerceBackButton
import co.velverel.app.ui.design.CommerceCard
import co.velverel.app.ui.design.CommerceCopy
import co.velverel.app.ui.design.CommerceDetail
import co.velverel.app.ui.design.CommerceNotice
import co.velverel.app.ui.design.CommercePickupCode
import co.velverel.app.ui.design.CommerceScaffold
import co.velverel.app.ui.design.CommerceTopAppBar
import java.text.NumberFormat
import java.util.Locale

/**
 * onBack defaults to a no-op, so callers that omit it get a back button that does nothing;
 * onViewReceipt has no default and must always be supplied.
 */
@Composable
fun PickupConfirmationScreen(
    confirmation: PickupOrderConfirmation?,
    receiptPersistenceFailed: Boolean,
    onBack: () -> Unit = {},
    onViewReceipt: () -> Unit,
) = CommerceScaffold(
    topBar = { CommerceTopAppBar({ Text(CommerceCopy.HOME) }, navigationIcon = { CommerceBackButton(onBack) }) },
) { insets ->
    Column(
        Modifier.fillMaxSize().padding(insets).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Reserva confirmada", style = MaterialTheme.typography.headlineLarge)
        // In the null branch no navigation button is rendered, so the back button is the only way
        // off the screen, and the title still reads as confirmed.
        if (confirmation == null) {
            Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceVariant)) {
                Column(Modifier.padding(20.dp)) { Text(CommerceCopy.PICKUP_CODE_UNAVAILABLE) }
            }
        } else {
            Text(
                "Tu pedido quedó reservado. Podrás consultar este código en Mis recogidas mientras la reserva esté vigente.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The flag is read only inside the non-null branch, so a failed save with a null
            // confirmation shows no notice at all.
            if (receiptPersistenceFailed) CommerceNotice(
                "Guarda tu código",
                "La reserva sí fue creada, pero este teléfono no pudo guardar el comprobante. Conserva el código antes de cerrar la aplicación.",
                error = true,
            )
            CommerceCard {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Código de recogida", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                    CommercePickupCode(confirmation.pickupCode)
                }
            }
            // Each detail row gets a fixed label, and the value comes straight from the
            // confirmation except the total, which is formatted first.
            CommerceCard {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    ConfirmationDetail("Pedido", confirmation.publicID)
                    ConfirmationDetail("Sede", confirmation.location.displayName)
                    ConfirmationDetail("Vence", pickupDateText(confirmation.expiresAt))
                    ConfirmationDetail("Total reservado", price(confirmation.totalCop), emphasized = true)
                }
            }
            // The button fills the width and is at least 48dp tall, keeping a comfortable touch
            // target.
            Button(
                onClick = onViewReceipt,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text(CommerceCopy.VIEW_MY_PICKUPS) }
        }
    }
}

@Composable
private fun ConfirmationDetail(label: String, value: String, emphasized: Boolean = false) =
    ProvideTextStyle(if (emphasized) MaterialTheme.typography.titleMedium else LocalTextStyle.current) { CommerceDetail(label, value) }

/**
 * A new formatter is built on every call with the Colombian Spanish locale. Capping fraction
 * digits at zero drops the decimal part, so a totalCop of 45000 prints as a whole peso amount with
 * no cents.
 */
private fun price(value: Long): String =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-CO")).apply { maximumFractionDigits = 0 }.format(value)
