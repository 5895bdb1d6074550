package co.velverel.app.cart.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import co.velverel.app.R
import co.velverel.app.cart.CartLine
import co.velverel.app.cart.CartLineIssue
import co.velverel.app.cart.CartLineState
import co.velverel.app.cart.CartPersistenceStatus
import co.velverel.app.cart.CartStatus
import co.velverel.app.cart.CartStore
import co.velverel.app.ui.design.CommerceBackButton
import co.velverel.app.ui.design.CommerceCard
import co.velverel.app.ui.design.CommerceDetail
import co.velverel.app.ui.design.CommerceNotice
import co.velverel.app.ui.design.CommerceScaffold
import co.velverel.app.ui.design.CommerceStateCard
import co.velverel.app.ui.design.CommerceTokens
import co.velverel.app.ui.design.CommerceTopAppBar
import co.velverel.app.ui.design.BottomPrimaryAction
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Locale

/**
 * Renders the cart by collecting the store's state and picking one of three layouts from its
 * status: a loading card, an unsupported-version message, or the ready cart, which is empty or a
 * list of line cards. Every user action launches a call on the store from this screen's coroutine
 * scope, and the UI changes only when the collected state does. onBack defaults to
 * onContinueShopping, so leaving the screen and continuing shopping act the same unless a caller
 * separates them. A null onRequestPickup hides the pickup button and shows the requirements hint
 * instead.
 */
@Composable
fun CartScreen(
    cart: CartStore,
    onContinueShopping: () -> Unit,
    onRequestPickup: (() -> Unit)?,
    onRequestDelivery: (() -> Unit)? = null,
    onBack: () -> Unit = onContinueShopping,
) {
    // The state is collected with lifecycle awareness, so updates stop while the screen is below
    // the started state and resume on return; each new value recomposes the whole scaffold.
    val state by cart.state.collectAsStateWithLifecycle()
    // Store calls run in this composition-bound scope, so any call still running is cancelled when
    // CartScreen leaves the composition.
    val scope = rememberCoroutineScope()
    CommerceScaffold(
        topBar = { CommerceTopAppBar({ Text("Mi carrito") }, { CommerceBackButton(onBack) }) },
        bottomBar = {
            if (state.status == CartStatus.READY && state.cart?.lines?.isNotEmpty() == true) {
                // This bar appears only for a ready cart with at least one line; the empty cart's
                // own state card already offers "Seguir comprando", and loading or unsupported
                // states get no bottom action.
                BottomPrimaryAction("Seguir comprando", onClick = onContinueShopping)
            }
        },
    ) { padding ->
        when (state.status) {
            // While hydrating, only a busy state card is shown, so none of the cart actions can be
            // triggered before the stored cart is loaded.
            CartStatus.HYDRATING -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                CommerceStateCard("Cargando carrito", loading = true)
            }
            // The unsupported status gets a message with no action, not even a retry, and the
            // bottom bar stays hidden.
            CartStatus.UNSUPPORTED -> CartMessage(
                title = "Esta versión del carrito no es compatible",
                message = "Conservamos una copia recuperable de tu carrito. Actualiza la app para abrirlo.",
                modifier = Modifier.padding(padding),
            )
            CartStatus.READY -> {
                val document = state.cart
                // A null document and a document with no lines are treated the same, so both show
                // the empty layout with its save-failure notice.
                if (document == null || document.lines.isEmpty()) {
                    EmptyCart(
                        onContinueShopping = onContinueShopping,
                        status = state.persistenceStatus,
                        error = state.persistenceError,
                        retry = { scope.launch { cart.retryPersistence() } },
                        modifier = Modifier.padding(padding),
                    )
                } else {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(padding)
                            .verticalScroll(rememberScrollState())
                            .padding(22.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("Mi carrito", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                        // Picks the singular for exactly one line, for example "1 producto" or "3
                        // productos"; zero never reaches here because empty carts take the other
                        // branch. The count is of lines, not of summed quantities.
                        Text(
                            "${document.lines.size} ${if (document.lines.size == 1) "producto" else "productos"}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // A failed save is shown above the lines with a retry that calls
                        // retryPersistence; it renders nothing unless the persistence status is
                        // ERROR.
                        failure(state.persistenceStatus, state.persistenceError) { scope.launch { cart.retryPersistence() } }
                        // One cart-wide notice appears if any entry in lineStates is pending
                        // validation. Only entries present in the map are checked, so lines with
                        // no entry do not count here.
                        if (state.lineStates.values.any { it.issue == CartLineIssue.PENDING_VALIDATION }) {
                            CommerceNotice(
                                "Validación pendiente",
                                "Tus cambios están pendientes de validación.",
                                actionLabel = "Reintentar validación",
                                onAction = { scope.launch { cart.retryValidation() } },
                            )
                        }
                        // Minus and plus go to the store's decrement and increment for this line. A
                        // line missing from lineStates is drawn with CartLineState.PENDING.
                        document.lines.forEach { line ->
                            lineCard(
                                line = line,
                                state = state.lineStates[line.variantID] ?: CartLineState.PENDING,
                                decrement = { scope.launch { cart.decrement(line.variantID) } },
                                increment = { scope.launch { cart.increment(line.variantID) } },
                                remove = { scope.launch { cart.remove(line.variantID) } },
                            )
                        }
                        Card(
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        ) {
                            Column(modifier = Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The subtotal comes from the store's subtotalCop rather than
                                // being summed here from the line prices and quantities.
                                CommerceDetail("Subtotal", price(state.subtotalCop))
                                Text(
                                    "La disponibilidad final se confirma al solicitar la recogida.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        // This condition is the exact negation of the next one, so the user sees
                        // either the pickup requirements hint or the pickup button, never both.
                        if (onRequestPickup == null || !state.readyForPickup) {
                            Text(
                                "Para solicitar recogida, todos los productos deben estar validados, disponibles y no requerir fórmula veterinaria.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (onRequestPickup != null && state.readyForPickup) {
                            Button(onClick = onRequestPickup, modifier = Modifier.fillMaxWidth().heightIn(min = CommerceTokens.minimumTapTargetDp.dp)) {
                                Text("Solicitar recogida")
                            }
                        }
                        // Delivery shares the readyForPickup gate but does not depend on
                        // onRequestPickup, so it can appear even when pickup is unavailable.
                        if (onRequestDelivery != null && state.readyForPickup) {
                            Button(onClick = onRequestDelivery, modifier = Modifier.fillMaxWidth().heightIn(min = CommerceTokens.minimumTapTargetDp.dp)) {
                                Text("Elegir domicilio")
                            }
                        }
                        // The closing note depends only on whether a delivery callback was
                        // supplied, not on whether the delivery button is currently visible.
                        Text(
                            if (onRequestDelivery == null) {
                                "No incluye domicilio ni pago en línea."
                            } else {
                                "El envío se suma al elegir domicilio."
                            },
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the empty-cart card with a continue-shopping action and keeps any save failure visible
 * below it, so an error from removing the last line is not lost.
 */
@Composable
private fun EmptyCart(
    onContinueShopping: () -> Unit,
    status: CartPersistenceStatus,
    error: String?,
    retry: () -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        CommerceStateCard(
            title = "Tu carrito está vacío",
            message = "Aquí aparecerán los productos que elijas. Guardarlos no reservará inventario ni confirmará una compra.",
            actionLabel = "Seguir comprando",
            onAction = onContinueShopping,
        )
        // Uses the same retry as the filled cart, which is retryPersistence launched in
        // CartScreen's scope.
        failure(status, error, retry)
    }
}

/**
 * Used for states where only text can be shown; it offers no actions.
 */
@Composable
private fun CartMessage(title: String, message: String, modifier: Modifier) = Column(
    modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp),
    verticalArrangement = Arrangement.Top,
) { CommerceStateCard(title, message) }

/**
 * Renders the save-failure notice only when the status is ERROR. A null error string falls back to
 * a fixed device-save message, and the action calls the supplied retry.
 */
@Composable
private fun failure(status: CartPersistenceStatus, error: String?, retry: () -> Unit) {
    if (status == CartPersistenceStatus.ERROR) {
        CommerceNotice(
            title = "Guardado pendiente",
            message = error ?: "No pudimos guardar el último cambio en este dispositivo.",
            error = true,
            actionLabel = "Reintentar guardado",
            onAction = retry,
        )
    }
}

/**
 * Draws one line from its snapshot, with image, name, presentation, unit price and prescription
 * flag, plus its validation issue and quantity controls. Every button only invokes the lambda
 * passed in, so all quantity rules stay with the caller and the store.
 */
@Composable
private fun lineCard(
    line: CartLine,
    state: CartLineState,
    decrement: () -> Unit,
    increment: () -> Unit,
    remove: () -> Unit,
) {
    CommerceCard {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier.size(80.dp, 90.dp), contentAlignment = Alignment.Center) {
                    // With a URL the image loads asynchronously and falls back to the shopping-bag
                    // drawable on error; its content description is null because the product name
                    // is shown as text beside it. Without a URL a paw glyph fills the same 80 by
                    // 90 dp box.
                    if (line.snapshot.imageUrl != null) {
                        AsyncImage(
                            model = line.snapshot.imageUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            error = painterResource(R.drawable.ic_shopping_bag),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        Text("🐾", style = MaterialTheme.typography.headlineMedium)
                    }
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(line.snapshot.productName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(line.snapshot.presentation, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    // The price shown is the snapshot's unit price, not the price multiplied by
                    // quantity.
                    Text(price(line.snapshot.priceCop), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
            }
            if (line.snapshot.requiresPrescription) {
                Text("Requiere fórmula veterinaria", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
            }
            // The issue label appears only when an issue is set. Its colour follows state.valid,
            // not the issue itself, so an issue on a line that is still valid is drawn in the
            // primary colour.
            if (state.issue != null) {
                Text(
                    when (state.issue) {
                        CartLineIssue.PRICE_CHANGED -> "Precio actualizado"
                        CartLineIssue.SOLD_OUT -> "Producto agotado"
                        CartLineIssue.RETIRED -> "Producto retirado"
                        CartLineIssue.PENDING_VALIDATION -> "Pendiente de validación"
                        null -> "Validado"
                    },
                    color = if (state.valid) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                )
            }
            // The polite live region makes accessibility services announce the new quantity after
            // plus or minus, without interrupting other speech.
            Text(
                "Cantidad: ${line.quantity}",
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Putting the product name in each description lets screen-reader users tell apart
                // the buttons of different lines. The 48 dp minimum height keeps the touch target
                // usable.
                OutlinedButton(onClick = decrement, modifier = Modifier.heightIn(min = CommerceTokens.minimumTapTargetDp.dp).semantics { contentDescription = "Reducir ${line.snapshot.productName}" }) { Text("−", fontWeight = FontWeight.Bold) }
                OutlinedButton(onClick = increment, modifier = Modifier.heightIn(min = CommerceTokens.minimumTapTargetDp.dp).semantics { contentDescription = "Aumentar ${line.snapshot.productName}" }) { Text("+", fontWeight = FontWeight.Bold) }
                // The icon button is fixed at 48 dp, and its icon's description names the product
                // it removes.
                IconButton(onClick = remove, modifier = Modifier.size(CommerceTokens.minimumTapTargetDp.dp)) {
                    Icon(painterResource(R.drawable.ic_delete), contentDescription = "Eliminar ${line.snapshot.productName}")
                }
            }
        }
    }
}

// Formats a peso amount for Colombia without decimals.
private fun price(value: Long): String {
    // A new formatter is built on every call, so no NumberFormat instance, which is not
    // thread-safe, is shared between calls.
    val currencyInstance = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-CO"))
    // Zero fraction digits make the output whole pesos. For example, 45900 is formatted with
    // grouping and the peso symbol from the es-CO locale data, with no decimal part.
    currencyInstance.maximumFractionDigits = 0
    return currencyInstance.format(value)
}
