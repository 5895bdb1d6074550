/*
 * Renders the payment section of a delivery order: a title naming the payment method and, for
 * manual transfers only, a status message. While the order can still be paid, it also shows the
 * amount, recipient, copyable key, bank QR and deadline. A clock held in composition state updates
 * once per second and feeds the deadline checks. As a result, the message and details switch on
 * their own when the reservation lapses.
 */
package co.velverel.app.delivery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import co.velverel.app.pickup.ui.pickupDateText
import co.velverel.app.ui.design.CheckoutAmountRow
import co.velverel.app.ui.design.CommerceCard
import co.velverel.app.ui.design.CommerceDetail

import coil3.compose.AsyncImage

import kotlinx.coroutines.delay

@Composable
fun DeliveryPaymentCard(
    payment: DeliveryPayment?,
    status: String,
    expiresAt: String?,
    total: Long,
    qrURL: String?
) {
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current
    // Held in remembered state so that each tick written by the effect below triggers
    // recomposition of the deadline checks.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // Tick every second so the reservation deadline checks stay current.
    LaunchedEffect(expiresAt) {
        // Runs until the effect leaves composition; a change of expiresAt cancels this loop and
        // starts a new one.
        while (true) {
            now.value = System.currentTimeMillis()
            delay(1000L)
        }
    }
    // Only these order statuses count as a live reservation; any other status makes both flags
    // below false.
    val reserved = status in setOf("reserved", "preparing", "ready_for_dispatch")
    // Elvis binds tighter than &&. A reserved order for which paymentDeadline returns null
    // therefore counts as lapsed: status reserved with a null deadline gives true.
    val reservedWithoutPayment = reserved &&
        paymentDeadline(expiresAt)?.let { deadline -> deadline <= now.value } ?: true
    // A null payment gives false instead of null, so payable is a plain Boolean.
    val payable = reserved && payment?.payable(expiresAt, now.value) ?: false
    CommerceCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                if (payment?.method == "manual_transfer") {
                    "Pago por QR/Bre-B"
                } else {
                    "Pago en efectivo"
                },
                style = MaterialTheme.typography.titleMedium
            )
            // Inside this branch payment is smart-cast to non-null, because the safe call can only
            // equal the string when payment exists.
            if (payment?.method == "manual_transfer") {
                Text(
                    when {
                        payment.status == "refunded" ->
                            "Reembolso registrado por la tienda."
                        payment.status == "review" ->
                            "Pago en revisión. La tienda debe resolverlo; no realices otro pago."
                        status in setOf(
                            "cancelled",
                            "expired",
                            "returned",
                            "delivery_failed"
                        ) ->
                            "No realices pagos para este pedido. Si ya pagaste, la tienda revisará el ingreso."
                        payment.status == "verified" ->
                            "Pago verificado. No debes pagar en efectivo al recibir."
                        reservedWithoutPayment ->
                            "El plazo de reserva terminó. Actualiza el pedido; si ya pagaste, la tienda debe revisar el ingreso."
                        payable ->
                            "Paga el total antes de que venza la reserva. La tienda verificará el ingreso antes del despacho."
                        // A requested order is never reserved, so it skips the earlier reservation
                        // cases and gets its own hint before the fallback.
                        status == "requested" ->
                            "Espera a que la tienda acepte tu solicitud para ver los datos de pago."
                        else ->
                            "La reserva no está disponible para pagar. Actualiza el pedido para consultar su estado."
                    }
                )
                // Payment details appear only while payable is true, which already requires a
                // reserved status.
                if (payable) {
                    val instructions = payment.instructions!!
                    CheckoutAmountRow("Total a pagar", total, true)
                    CommerceDetail("Destinatario", instructions.recipient)
                    if (instructions.paymentKey.isNotBlank()) {
                        CommerceDetail("Llave Bre-B", instructions.paymentKey)
                        // Keyed on clipboard and instructions, so the same click lambda is reused
                        // across the per-second recompositions.
                        val copyKey = remember(clipboard, instructions) {
                            {
                                clipboard.setText(
                                    AnnotatedString(instructions.paymentKey)
                                )
                            }
                        }
                        OutlinedButton(
                            onClick = copyKey,
                            content = { Text("Copiar llave") }
                        )
                    }
                    // The QR image and its open button are shown only when a URL is supplied.
                    qrURL?.let { url ->
                        AsyncImage(
                            model = url,
                            contentDescription = "QR del banco para este pedido",
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(240.dp)
                        )
                        val openQr = remember(uriHandler, url) {
                            { uriHandler.openUri(url) }
                        }
                        OutlinedButton(
                            onClick = openQr,
                            content = { Text("Abrir QR") }
                        )
                    }
                    CommerceDetail("Reserva hasta", pickupDateText(expiresAt!!))
                    Text(
                        "Comprueba el destinatario en tu banco. No se confirma el pago desde esta pantalla.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
