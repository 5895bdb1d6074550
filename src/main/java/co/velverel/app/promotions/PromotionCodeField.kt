/*
 * Shows a collapsible promotion-code input for checkout, plus a price breakdown and a Spanish
 * conditions text built from an applied quote. The caller owns the quote: the field sends the
 * trimmed, uppercased code through the `request` lambda and reports results upward through
 * `onQuote` and `onUnresolved`. Locally the field keeps only the typed code, an error message, a
 * busy flag and a generation counter. Every edit, context change, apply or dismissal bumps the
 * counter, and a finished lookup takes effect only if its ticket still matches. The conditions
 * text comes from JSON held in the quote's `encoded` string.
 */
package co.velverel.app.promotions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import co.velverel.app.delivery.DeliveryFailure
import co.velverel.app.pickup.ui.pickupDateText
import co.velverel.app.ui.design.CheckoutAmountRow

import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * `onUnresolved(true)` tells the caller that a non-blank code has been typed or sent but has no
 * matching quote yet. `onUnresolved(false)` means either nothing is pending or the code has been
 * applied.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PromotionCodeField(
    contextKey: Any?,
    quote: PromotionQuote?,
    enabled: Boolean = true,
    removalEnabled: Boolean = true,
    onQuote: (PromotionQuote?) -> Unit,
    onUnresolved: (Boolean) -> Unit,
    request: suspend (String) -> PromotionQuote,
) {
    // `expanded` and `code` survive configuration changes. `message`, `busy` and `generation` use
    // plain `remember`, so they reset whenever the composable is recreated.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Works as a ticket counter. For example, Aplicar sets it to 4 and captures ticket 4, then a
    // keystroke raises it to 5, so the reply for ticket 4 is ignored when it arrives.
    var generation by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Any edit invalidates a running lookup and withdraws an applied quote, so the caller never
    // keeps a discount for text that has since changed.
    fun onCodeChanged(value: String) {
        // Input is capped at 32 characters, so pasting longer text keeps only the first 32.
        code = value.take(32)
        generation += 1
        busy = false
        onQuote(null)
        onUnresolved(code.isNotBlank())
        message = null
    }
    // The coroutine resumes after `request` returns, so it reads the newest `contextKey` through
    // this holder rather than the value captured when the button was tapped.
    val latestContext = rememberUpdatedState(contextKey)
    // A changed request invalidates any running or applied lookup.
    LaunchedEffect(contextKey) {
        // The effect also runs when the field first enters composition, so any quote passed in at
        // that point is cleared and the "solicitud cambió" message is shown.
        generation += 1
        busy = false
        if (quote != null) {
            message = "La solicitud cambió. Aplica el código de nuevo y revisa el total."
        }
        onQuote(null)
        onUnresolved(code.isNotBlank())
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The input stays visible while a quote is applied, even if `expanded` is false.
        if (!expanded && quote == null) {
            TextButton(
                onClick = { expanded = true },
                enabled = enabled,
            ) { Text("Agregar código de promoción") }
        } else {
            OutlinedTextField(
                value = code,
                onValueChange = ::onCodeChanged,
                enabled = enabled && !busy,
                label = { Text("Código de promoción") },
                placeholder = { Text("Escribe tu código") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                modifier = Modifier.fillMaxWidth(),
            )
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The old quote is cleared and the state marked unresolved before the lookup
                // starts, so the caller cannot proceed with the previous discount while the new
                // code is being checked.
                Button(
                    onClick = {
                        generation += 1
                        val ticket = generation
                        busy = true
                        message = null
                        onQuote(null)
                        onUnresolved(true)
                        scope.launch {
                            try {
                                // The code is trimmed and uppercased before sending, so " abc " is
                                // requested as "ABC".
                                val result = request(code.trim().uppercase())
                                // A result is applied only if no newer action occurred and the
                                // checkout context is unchanged. Otherwise it is dropped silently.
                                if (
                                    ticket == generation &&
                                    contextKey == latestContext.value
                                ) {
                                    onQuote(result)
                                    // The field adopts the code as returned by `request`,
                                    // replacing what the user typed.
                                    code = result.code
                                    onUnresolved(false)
                                }
                            } catch (error: CancellationException) {
                                // Coroutine cancellation is rethrown so it is not reported to the
                                // user as a failed code.
                                throw error
                            } catch (error: Exception) {
                                if (ticket == generation) {
                                    // A `DeliveryFailure`'s own code takes precedence over the
                                    // exception message when choosing the text passed to
                                    // `promotionMessage`.
                                    message = promotionMessage(
                                        (error as? DeliveryFailure)
                                            ?.code ?: error.message,
                                    )
                                }
                            } finally {
                                // Only the latest lookup may clear `busy`, because a newer action
                                // has already reset the flag.
                                if (ticket == generation) busy = false
                            }
                        }
                    },
                    enabled = enabled && !busy && code.trim().length >= 3,
                ) { Text("Aplicar") }
                // Dismissing clears the code and quote, reports nothing pending, and collapses the
                // field back to the link.
                TextButton(
                    onClick = {
                        generation += 1
                        busy = false
                        code = ""
                        onQuote(null)
                        onUnresolved(false)
                        message = null
                        expanded = false
                    },
                    enabled = removalEnabled && !busy,
                ) { Text("No agregar código") }
            }
            if (busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // The polite live region makes accessibility services announce the checking text
                // without interrupting current speech.
                Text(
                    "Comprobando código…",
                    modifier = Modifier
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            message?.let {
                Text(
                    it,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            quote?.let {
                Text(
                    "Código ${it.code} aplicado",
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    promotionConditions(it),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Lists products, any discounts and the total from one quote. Shipping rows appear only when
 * `delivery` is true.
 */
@Composable
fun PromotionSummary(quote: PromotionQuote, delivery: Boolean = false) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CheckoutAmountRow("Productos", quote.products)
        // Discount rows appear only for positive amounts and are shown negated. For example, a
        // discount of 5000 is displayed as -5000.
        if (quote.discount > 0) CheckoutAmountRow("Descuento · ${quote.code}", -quote.discount)
        if (delivery) {
            CheckoutAmountRow("Envío", quote.shipping)
            if (quote.shippingDiscount > 0) {
                CheckoutAmountRow("Descuento en envío", -quote.shippingDiscount)
            }
        }
        HorizontalDivider()
        // The total is taken from the quote as is, not summed from the rows above.
        CheckoutAmountRow("Total", quote.total, true)
    }
}

/**
 * Builds the conditions sentence from the JSON in `quote.encoded`. `getValue` throws on a missing
 * required key, and `.long` throws on a value that is not numeric.
 */
private fun promotionConditions(quote: PromotionQuote): String {
    val conditions = Json.parseToJsonElement(quote.encoded).jsonObject
        .getValue("conditions").jsonObject
    // Unrecognized benefit types are treated as a fixed amount read from `value`.
    val reward = when (conditions.getValue("benefit").jsonPrimitive.content) {
        "shipping" -> "Envío gratis"
        "percentage" -> {
            // The percent is inserted as raw text. For example, value "15" with capCop 20000
            // yields "15% de descuento, máximo " followed by 20000 formatted in pesos.
            val percent = conditions.getValue("value").jsonPrimitive.content
            val cap = conditions.getValue("capCop").jsonPrimitive.long
            "$percent% de descuento, máximo ${formatCop(cap)}"
        }
        else -> "${formatCop(conditions.getValue("value").jsonPrimitive.long)} de descuento"
    }
    // A missing eligibility key yields an empty list rather than failing.
    val productIds = conditions["eligibleProducts"]
        ?.jsonArray
        ?.map { it.jsonPrimitive.content }
        ?: emptyList()
    val categorySlugs = conditions["eligibleCategories"]
        ?.jsonArray
        ?.map { it.jsonPrimitive.content }
        ?: emptyList()
    // Product ids come first, then category slugs. For example, ["A1"] and ["perros"] give
    // "Incluye: A1, perros."
    val eligibility = if (productIds.isEmpty() && categorySlugs.isEmpty()) {
        "Todos los productos normales."
    } else {
        "Incluye: ${(productIds + categorySlugs).joinToString(", ")}."
    }
    // Each audience and fulfillment phrase begins with a space so it joins the sentence directly,
    // and unknown values add nothing.
    val audience = when (conditions.getValue("audience").jsonPrimitive.content) {
        "first_purchase" ->
            " Solo primera compra en la app, sin otro pedido activo."
        "selected" -> " Solo cuentas seleccionadas."
        else -> ""
    }
    val fulfillment = when (conditions.getValue("fulfillment").jsonPrimitive.content) {
        "delivery" -> " Solo domicilio."
        "pickup" -> " Solo recogida."
        else -> ""
    }
    // The per-customer limit is inserted as raw text. The end date is formatted by
    // `pickupDateText`.
    return "$reward. Desde ${formatCop(quote.minimum)} en productos elegibles. " +
        "Sin combos ni envío en el mínimo. " +
        "Un código por pedido; máximo " +
        "${conditions.getValue("perCustomerLimit").jsonPrimitive.content} " +
        "usos por cuenta.$audience$fulfillment $eligibility " +
        "Vence: ${pickupDateText(quote.endsAt)}."
}

/**
 * Creates a Colombian-peso formatter on each call and shows no decimal places.
 */
private fun formatCop(value: Long): String = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-CO")).apply {
    maximumFractionDigits = 0
}.format(value)
