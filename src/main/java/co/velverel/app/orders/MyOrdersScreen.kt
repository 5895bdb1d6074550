/*
 * "Mis pedidos": the customer's pickup and delivery orders, newest first, a page at a time ("Ver
 * más pedidos"), with pull-to-refresh. loadMyOrders fills the state holders the screen (and the
 * LoadMyOrders* wrappers) pass in: it appends the next page when a list is loaded and more pages
 * exist, otherwise it loads the list again from the start. The order named by a link or by the
 * receipt kept on this phone opens by itself; that receipt is also offered ("Ver código y estado")
 * signed in or not. An open order shows its progress, items, amounts, payment, cancellation
 * request, after-sales and repurchase. A session that can't be recovered asks to sign in from
 * Cuenta (onBack).
 */
package co.velverel.app.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.velverel.app.cart.CartStore
import co.velverel.app.catalog.model.CatalogRepository
import co.velverel.app.delivery.DeliveryPaymentCard
import co.velverel.app.delivery.DeliveryServiceHoursCard
import co.velverel.app.orders.MyOrdersScreenLabels as Labels
import co.velverel.app.pickup.ui.pickupDateText
import co.velverel.app.promotions.PromotionSummary
import co.velverel.app.ui.design.CheckoutAmountRow
import co.velverel.app.ui.design.CheckoutProductRow
import co.velverel.app.ui.design.CommerceCard
import co.velverel.app.ui.design.CommerceDetail
import co.velverel.app.ui.design.CommerceLabeledText
import co.velverel.app.ui.design.CommerceLoading
import co.velverel.app.ui.design.CommerceNotice
import co.velverel.app.ui.design.CommerceStateCard
import co.velverel.app.ui.design.OrderRefreshBox
import co.velverel.app.ui.viewCodeStatusButtonContent
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Chooses between appending and restarting from the holders. For example, with 20 rows loaded and
 * more true, a plain call loads offset 20 and appends. With refresh true, it loads offset 0 and
 * replaces the list, keeping the focused order on top.
 */
internal suspend fun loadMyOrders(
    busy: MutableState<Boolean>,
    focusedId: String?,
    client: MyOrdersClient,
    selected: MutableState<String?>,
    showingRefresh: MutableState<Boolean>,
    error: MutableState<String?>,
    rows: MutableState<List<MyOrder>>,
    more: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    signIn: MutableState<Boolean>,
    refresh: Boolean = false,
) {
    // Overlapping calls are dropped, not queued; a "Ver más" tap during pull-to-refresh does
    // nothing.
    if (busy.value) return
    // The indicator shows only for pull-to-refresh, and the old error hides while the new load
    // runs.
    busy.value = true; showingRefresh.value = refresh; error.value = null
    // Before the first successful load, loaded is false, so retries after an error always start
    // from offset 0.
    val append = !refresh && loaded.value && more.value
    try {
        // The offset is the number of rows already shown.
        val page = client.load(if (append) rows.value.size else 0)
        // A focused order beyond the first page is fetched by its id and listed first.
        val focused = if (append || focusedId == null || page.data.any { it.publicId == focusedId }) emptyList() else client.load(0, focusedId).data
        // distinctBy keeps the first occurrence of each publicId. A focused order fetched
        // separately therefore stays on top when the first page also holds it, and an appended
        // page cannot duplicate a shown row.
        rows.value = (if (append) rows.value + page.data else focused + page.data).distinctBy { it.publicId }
        // The selection is set only on the first successful load. Later pages and refreshes leave
        // the order the user opened alone.
        if (!loaded.value) selected.value = focusedId
        more.value = page.hasMore; loaded.value = true; signIn.value = false
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        // Only a MyOrdersFailure with needsSignIn switches to the sign-in prompt; any other
        // exception gives the connection message. A cancelled coroutine is rethrown above, so
        // leaving the screen shows no error.
        signIn.value = (e as? MyOrdersFailure)?.needsSignIn == true
        error.value = if (signIn.value) "Inicia sesión en Cuenta para ver tus pedidos." else "No pudimos cargar tus pedidos. Revisa tu conexión y reintenta."
    } finally { busy.value = false; showingRefresh.value = false }
}

/**
 * All list state lives in plain remember holders, so it resets when the composable leaves the
 * composition.
 */
@Composable
fun MyOrdersScreen(
    client: MyOrdersClient,
    onBack: () -> Unit,
    onOpenPostOrderAuth: () -> Unit,
    autoSelectedPublicId: String?,
    onOpenCatalog: () -> Unit,
    deepLinkPublicId: String? = null,
    cartStore: CartStore,
    catalogRepository: CatalogRepository,
    onOpenCart: () -> Unit,
) {
    // Loads launched here are cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }; val selected = remember { mutableStateOf<String?>(null) }
    val showingRefresh = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }
    val rows = remember { mutableStateOf(emptyList<MyOrder>()) }; val more = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }; val signIn = remember { mutableStateOf(false) }
    // A deep link takes priority over the receipt kept on this phone when choosing the order to
    // open.
    val focusedId = deepLinkPublicId ?: autoSelectedPublicId
    suspend fun load(refresh: Boolean) = loadMyOrders(busy, focusedId, client, selected, showingRefresh, error, rows, more, loaded, signIn, refresh)
    // The refresh lambda is wrapped to return Unit so it fits the () -> Unit slots of the refresh
    // box and each order's cards.
    val refresh = { scope.launch { load(true) }; Unit }
    // The effect reruns when client changes. Because the holders are kept, that run appends if a
    // list is loaded and more pages exist.
    LaunchedEffect(client) { load(false) }
    OrderRefreshBox(showingRefresh.value, refresh) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Mis pedidos", style = MaterialTheme.typography.headlineSmall)
            // The receipt button depends only on autoSelectedPublicId, so it also shows while
            // signed out or after an error.
            if (autoSelectedPublicId != null) OutlinedButton(onOpenPostOrderAuth, Modifier.fillMaxWidth(), content = viewCodeStatusButtonContent)
            // The spinner covers only the first load. Later loads show through disabled buttons or
            // the refresh indicator.
            if (busy.value && !loaded.value) CommerceLoading("Cargando pedidos…")
            error.value?.let { message ->
                CommerceNotice("Mis pedidos", message, true)
                // onBack leads to Cuenta, where the user signs in.
                if (signIn.value) Button(onBack, content = Labels.signInLabel)
                else Button({ scope.launch { load(false) } }, enabled = !busy.value, content = Labels.retryLabel)
            }
            // The empty state needs a successful load, so a failed first load shows only the
            // error.
            if (loaded.value && rows.value.isEmpty()) {
                CommerceStateCard("Aún no tienes pedidos", "Tus pedidos de recogida y domicilio aparecerán aquí.", actionLabel = "Ver productos", onAction = onOpenCatalog)
            }
            rows.value.forEach { order ->
                key(order.publicId) {
                    // Only one order is open at a time, since opening one replaces selected.
                    // savedHere applies only to pickup orders matching the kept receipt.
                    OrderEntry(order, client, selected.value == order.publicId, { selected.value = order.publicId },
                        !order.delivery && order.publicId == autoSelectedPublicId, onOpenPostOrderAuth, cartStore, catalogRepository, onOpenCart, refresh)
                }
            }
            if (more.value) OutlinedButton({ scope.launch { load(false) } }, Modifier.fillMaxWidth(), !busy.value, content = Labels.moreOrdersLabel)
        }
    }
}

@Composable
private fun OrderEntry(
    order: MyOrder,
    client: MyOrdersClient,
    open: Boolean,
    onOpen: () -> Unit,
    savedHere: Boolean,
    onReceipt: () -> Unit,
    cartStore: CartStore,
    catalogRepository: CatalogRepository,
    onOpenCart: () -> Unit,
    refresh: () -> Unit,
) {
    // The status shown comes from the exception text if any. Otherwise it is the last step not
    // UPCOMING; with steps [done, current, upcoming], that is the current step's title.
    val progress = orderProgress(order.status, order.delivery)
    CommerceCard {
        Text(if (order.delivery) "Domicilio" else "Recogida en tienda", style = MaterialTheme.typography.titleMedium)
        Text(order.publicId, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        CommerceDetail("Estado", progress.exception ?: progress.steps.lastOrNull { it.state != OrderStepState.UPCOMING }?.title ?: "Estado por confirmar")
        CommerceDetail("Fecha", pickupDateText(order.createdAt))
        CheckoutAmountRow("Total", order.totalCop, true)
        if (savedHere) {
            Row(content = Labels.receiptSavedHereText)
            OutlinedButton(onReceipt, content = Labels.viewPickupCodeLabel)
        }
        if (!open) OutlinedButton(onOpen, Modifier.fillMaxWidth(), content = Labels.viewOrderLabel)
        else {
            OrderProgressView(progress)
            order.items.forEach { CheckoutProductRow(it.name, it.presentation, it.quantity, it.unitPriceCop, client.image(it.imagePath), it.discountCop, it.netTotalCop) }
            // A promotion summary replaces the shipping row. "Envío" appears only for delivery
            // orders without a promotion.
            order.promotion?.let { PromotionSummary(it, order.delivery) } ?: run {
                if (order.delivery) CheckoutAmountRow("Envío", order.deliveryFeeCop)
            }
        }
    }
    // The cards below are drawn beside the order card, not inside it.
    if (open) {
        if (order.delivery) {
            order.serviceHours?.let { DeliveryServiceHoursCard(it, true) }
            // A QR image is requested only when the payment instructions carry a qrPath.
            DeliveryPaymentCard(order.payment, order.status, order.expiresAt, order.totalCop, order.payment?.instructions?.qrPath?.let(client::paymentQR))
        }
        OrderCancellationCard(order, client, refresh)
        AfterSalesCard(order, client, refresh)
        RepurchaseCard(order, catalogRepository, cartStore, onOpenCart)
    }
}

@Composable
private fun OrderCancellationCard(order: MyOrder, client: MyOrdersClient, refresh: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The key is created once per card and survives recreation. It is passed as a state holder to
    // submitOrderCancellation.
    val requestKey = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    val reason = rememberSaveable { mutableStateOf("") }
    // A request received from a send is shown in place of order.cancellation.
    val received = remember { mutableStateOf<OrderCancellation?>(null) }
    val editing = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    val shown = received.value ?: order.cancellation
    // The card disappears when there is nothing to show or request. A pending error keeps it
    // visible even if the order no longer allows cancellation.
    if (shown == null && !order.canRequestCancellation && error.value == null) return
    CommerceCard {
        if (shown != null) {
            Text(shown.title, style = MaterialTheme.typography.titleMedium)
            CommerceLabeledText("Tu motivo", shown.reason)
            shown.response?.let { CommerceLabeledText("Respuesta de la tienda", it) }
        } else if (editing.value) {
            // An edit that would exceed 500 code points is rejected whole, not truncated.
            OutlinedTextField(reason.value, { if (it.codePointCount(0, it.length) <= 500) reason.value = it }, Modifier.fillMaxWidth(), !sending.value,
                label = Labels.cancellationReasonLabel, placeholder = Labels.cancellationReasonPlaceholder)
            error.value?.let { CommerceNotice("Cancelación", it, true) }
            // Sending goes through a confirmation dialog, and a blank reason cannot be sent.
            Button({ confirm = true }, Modifier.fillMaxWidth(), !sending.value && reason.value.isNotBlank(), content = Labels.sendRequestLabel)
        } else OutlinedButton({ editing.value = true }, Modifier.fillMaxWidth(), content = Labels.requestCancellationLabel)
    }
    if (confirm) AlertDialog(
        { confirm = false },
        confirmButton = {
            TextButton({
                // sending is set before the coroutine starts, so the button disables at once and a
                // second tap cannot send twice.
                confirm = false; sending.value = true
                // The submit call writes its outcome into the passed holders: received, editing,
                // error and sending.
                scope.launch { submitOrderCancellation(client, order, refresh, requestKey, reason, received, editing, error, sending) }
            }, content = Labels.sendRequestLabel)
        },
        dismissButton = { TextButton({ confirm = false }, content = Labels.backLabel) },
        title = Labels.cancellationDialogTitle,
        text = Labels.cancellationDialogText,
    )
}
