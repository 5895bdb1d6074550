/*
 * Renders the review step as one column: the cart lines, an optional promotion code field, the
 * amounts and the payment method choice. It keeps no state of its own. The caller passes in every
 * value, and changes go back through onPayment, onPromoQuote and onPromoVisible. The fee and total
 * are shown only after the address check has run for the point now selected. While a promotion
 * quote exists, PromotionSummary takes the place of the plain amount rows.
 */
package co.velverel.app.delivery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.velverel.app.promotions.PromotionCodeField
import co.velverel.app.promotions.PromotionQuote
import co.velverel.app.promotions.PromotionSummary
import co.velverel.app.ui.design.CheckoutAmountRow
import co.velverel.app.ui.design.CheckoutProductRow

// Review step of the delivery request: cart lines, the promotion code field,
// the totals and the payment method choice.
@Composable
private fun ColumnScope.ReviewStep(
    revision: Long,
    client: DeliveryClient,
    uiState: DeliveryUiState,
    checkout: DeliveryCheckout?,
    promoQuote: PromotionQuote?,
    promoVisible: Boolean,
    point: DeliveryPoint?,
    addressLabel: String?,
    checking: Boolean,
    autoChecked: Boolean,
    lastCheckedPoint: DeliveryPoint?,
    payment: String,
    onPayment: (String) -> Unit,
    onPromoQuote: (PromotionQuote?) -> Unit,
    onPromoVisible: (Boolean) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("3. Revisa tu solicitud", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // A null cart renders no rows, and each row prices its line with the snapshot's priceCop.
        uiState.cart?.lines?.forEach { line ->
            CheckoutProductRow(
                productName = line.snapshot.productName,
                presentation = line.snapshot.presentation,
                quantity = line.quantity,
                unitPriceCop = line.snapshot.priceCop,
                imageUrl = line.snapshot.imageUrl
            )
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.outlineVariant)

        // The field stays shown once a quote exists or the visible flag is set, even if checkout
        // later becomes null or stops offering codes.
        if (checkout?.promotionCodesAvailable == true || promoQuote != null || promoVisible) {
            // The remembered submit action must read the latest point, not the one seen when it was created.
            val currentPoint = rememberUpdatedState(point)
            // Submitting needs codes to be available, no check running, and a check result for
            // this exact point; typing is blocked only while checking. The submit action is
            // remembered per client and reads the point through currentPoint.
            PromotionCodeField(
                // Values the promotion quote depends on
                listOf(
                    uiState.cart,
                    point,
                    addressLabel,
                    checkout?.quote,
                    checkout?.promotionCodesAvailable,
                    revision
                ),
                quote = promoQuote,
                enabled = checkout?.promotionCodesAvailable == true && !checking && autoChecked && point == lastCheckedPoint,
                inputEnabled = !checking,
                onQuote = onPromoQuote,
                onVisibilityChange = onPromoVisible,
                submit = remember(client) { promoSubmitAction(client) { currentPoint.value } }
            )
        }

        // With a quote present, the plain product subtotal is hidden.
        if (promoQuote == null) CheckoutAmountRow("Productos", uiState.subtotalCop)

        // If the user moves the point after a check, point no longer equals lastCheckedPoint, so
        // the placeholder text replaces the amounts until the next check.
        if (autoChecked && point == lastCheckedPoint) {
            // A null checkout shows a fee of 0.
            if (promoQuote == null) CheckoutAmountRow("Envío", checkout?.fee ?: 0L)
            HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.outlineVariant)
            if (promoQuote != null) {
                PromotionSummary(promoQuote, total = true)
            } else {
                // For example, a subtotal of 50000 with a fee of 5000 shows a total of 55000.
                CheckoutAmountRow("Total", uiState.subtotalCop + (checkout?.fee ?: 0L), total = true)
            }
        } else {
            Text("Envío y total: por calcular al comprobar la dirección.", style = MaterialTheme.typography.titleSmall)
        }

        Text("Medio de pago", style = MaterialTheme.typography.titleSmall)
        // With no checkout, cash is the only choice offered.
        val methods = checkout?.paymentMethods ?: listOf("cash")
        methods.forEach { method ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The radio button and the text button both pick the same method, and both are
                // disabled during a check.
                RadioButton(selected = payment == method, onClick = { onPayment(method) }, enabled = !checking)
                TextButton(onClick = { onPayment(method) }, enabled = !checking) {
                    // Every method other than "cash", manual_transfer included, gets the QR/Bre-B
                    // label.
                    Text(if (method == "cash") "Efectivo al recibir" else "QR/Bre-B después de aceptar")
                }
            }
        }
        // This matches the exact string "manual_transfer" only.
        if (payment == "manual_transfer") {
            Text("Verás los datos de pago en Mis pedidos cuando la tienda acepte la solicitud.", style = MaterialTheme.typography.bodyMedium)
        }

        // This notice shows whatever method is chosen.
        Text("La tienda confirmará disponibilidad. No pagas al enviar la solicitud.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
