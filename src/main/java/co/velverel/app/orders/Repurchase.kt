/*
 * Turns a past order into new cart lines. When the user taps the card's button, prepareRepurchase
 * checks each ordered item against the live catalog and the current cart. It returns a plan of
 * lines plus Spanish notices for the items it skipped or repriced. RepurchaseCard shows that plan
 * for review, then merges it into the cart with the cart snapshot it was built from. The card's
 * plan, busy and message state pick which view is shown, and busy disables the buttons while a
 * coroutine runs.
 */
package co.velverel.app.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import co.velverel.app.cart.CartLine
import co.velverel.app.cart.CartSnapshot
import co.velverel.app.cart.CartStore
import co.velverel.app.catalog.model.CatalogRepository
import co.velverel.app.catalog.model.PublicAvailability
import co.velverel.app.ui.design.CheckoutAmountRow
import co.velverel.app.ui.design.CheckoutProductRow
import co.velverel.app.ui.design.CommerceCard
import co.velverel.app.ui.design.CommerceLoading
import co.velverel.app.ui.design.CommerceSupportingText

import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Formats whole pesos in Colombian Spanish currency style with no decimals, and is used only for
 * price-change notices.
 */
private fun money(value: Long): String =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-CO"))
        .apply { maximumFractionDigits = 0 }
        .format(value)

internal suspend fun prepareRepurchase(
    order: MyOrder,
    repository: CatalogRepository,
    cart: CartStore,
): RepurchasePlan {
    // Needs a loaded cart, or it throws IllegalStateException, which the card shows as a query
    // error. This snapshot is checked again after the catalog calls and becomes the plan's
    // expected cart.
    val current = checkNotNull(cart.state.value.cart)
    val lines = mutableListOf<CartLine>()
    val notices = mutableListOf<String>()
    order.items.forEach { item ->
        val identifiers = item.repurchase
        // An item that can't be matched is skipped with a notice, so one bad item never cancels
        // the whole plan.
        if (identifiers == null) {
            notices += "${item.name}: no se puede añadir desde este pedido. Búscalo en el catálogo."
            return@forEach
        }
        val detail = repository.getProduct(identifiers.productId)
        // A missing product and a missing variant give the same notice.
        val variant = detail?.variants?.firstOrNull { it.id == identifiers.variantId }
        if (detail == null || variant == null) {
            notices += "${item.name}: ya no está en el catálogo."
            return@forEach
        }
        // Prescription items are left out; a null medicine counts as no prescription, because only
        // an explicit true rejects.
        val valid = detail.product.availability != PublicAvailability.UNAVAILABLE &&
            variant.availability != PublicAvailability.UNAVAILABLE &&
            !variant.requiresPrescription &&
            detail.medicine?.requiresPrescription != true
        if (!valid) {
            notices += "${item.name}: no está disponible para añadir."
            return@forEach
        }
        // The cart's variant IDs are strings, so the numeric ID is converted before matching; a
        // variant not in the cart counts as 0.
        val existing = current.lines.firstOrNull { it.variantID == identifiers.variantId.toString() }?.quantity ?: 0
        // The whole item is skipped, not clamped: with 6 in the cart and 4 ordered, 6 + 4 = 10 > 9
        // and nothing is added. Quantities below 1 are also rejected.
        if (item.quantity !in 1..9 || existing + item.quantity > 9) {
            notices += "${item.name}: supera el máximo de 9 unidades por producto en el carrito."
            return@forEach
        }
        // The snapshot takes today's catalog name and price, not the order's. Prescription is
        // false because such items were already filtered out.
        lines += CartLine(
            variantID = identifiers.variantId.toString(),
            quantity = item.quantity,
            snapshot = CartSnapshot(
                productName = detail.product.name,
                presentation = variant.presentation,
                priceCop = variant.priceCop,
                imageUrl = detail.product.imageUrl?.toString(),
                requiresPrescription = false,
                validatedAtEpochMs = System.currentTimeMillis(),
            ),
        )
        // The line is still added at the new price, and the notice only tells the user.
        if (item.unitPriceCop != variant.priceCop) {
            notices += "${item.name}: precio actualizado a ${money(variant.priceCop)}."
        }
    }
    // The cart must not have changed while the catalog was being queried.
    check(cart.state.value.cart == current)
    // Cart and new lines together may hold at most 48 distinct variants; otherwise
    // IllegalArgumentException fails the whole plan.
    val distinctVariants = current.lines.map { it.variantID } + lines.map { it.variantID }
    require(distinctVariants.distinct().size <= 48)
    // If the same variant appears twice in the order, the whole plan fails here instead of merging
    // quantities.
    require(lines.map { it.variantID }.distinct().size == lines.size)
    // The timestamp is what the card's five-minute expiry measures from.
    return RepurchasePlan(current, lines, notices, System.currentTimeMillis())
}

@Composable
fun RepurchaseCard(
    order: MyOrder,
    repository: CatalogRepository,
    cart: CartStore,
    onCart: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // A non-null plan switches the card into its review view.
    var plan by remember { mutableStateOf<RepurchasePlan?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    CommerceCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Copied to a local so the delegated state can be smart-cast to non-null.
            val pending = plan
            if (pending != null) {
                Text("Revisa antes de añadir", style = MaterialTheme.typography.titleMedium)
                pending.lines.forEach {
                    CheckoutProductRow(it.snapshot.productName, it.snapshot.presentation, it.quantity, it.snapshot.priceCop, it.snapshot.imageUrl)
                }
                pending.notices.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                // If every item was rejected, only the notices and Cancel are shown.
                if (pending.lines.isNotEmpty()) {
                    CheckoutAmountRow("Productos a añadir", pending.total, emphasized = true)
                    CommerceSupportingText("Conservaremos lo que ya tienes en el carrito. El envío se calcula al tramitar el pedido.")
                    Button(
                        enabled = !busy,
                        onClick = {
                            busy = true
                            scope.launch {
                                try {
                                    // A reviewed plan is only applied within five minutes of being prepared.
                                    check(System.currentTimeMillis() - pending.createdAt < 5 * 60_000L)
                                    // Sends the new lines together with the cart snapshot the plan
                                    // was checked against.
                                    cart.mergeRepurchase(pending.lines, pending.expected)
                                    plan = null
                                    message = "Productos añadidos al carrito."
                                    cart.retryValidation()
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    // Any failure throws the plan away, so the user must prepare
                                    // it again.
                                    plan = null
                                    message = "No pudimos añadir. Revisa de nuevo; conservamos tu carrito."
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Añadir al carrito") }
                }
                // Cancel only clears the plan, and any earlier message stays.
                OutlinedButton(enabled = !busy, onClick = { plan = null }) { Text("Cancelar") }
            } else {
                OutlinedButton(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        message = null
                        scope.launch {
                            try {
                                plan = prepareRepurchase(order, repository, cart)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // The plan stays null, so the card remains on the start button for
                                // a retry.
                                message = "No pudimos consultar los productos. Conservamos tu carrito; intenta de nuevo."
                            } finally {
                                busy = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Volver a llenar carrito") }
                // The loading indicator appears only in the start view; the review view only
                // disables its buttons.
                if (busy) CommerceLoading("Consultando productos…")
            }
            message?.let { currentMessage ->
                Text(currentMessage)
                // The cart link depends on an exact match with the success text, so both strings
                // must change together.
                if (currentMessage == "Productos añadidos al carrito.") {
                    TextButton(onClick = onCart) { Text("Ver carrito") }
                }
            }
        }
    }
}
