/*
 * Shows a delivery request screen that loads any pending request, the cart and the delivery
 * checkout when it opens, then either offers a delivery form or a notice that delivery is
 * unavailable. All state lives in remembered Compose holders shared by the suspend helpers, the
 * launched effects and the button coroutines. Startup runs in order: pending request, then cart,
 * then checkout. Submitting goes through submitDeliveryRequest and hands the receipt to
 * onConfirmed. A failure with an uncertain outcome switches the screen to a pending-send mode that
 * only allows resuming that request.
 */
package co.velverel.app.delivery

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.velverel.app.identity.CustomerPrivacyAuthorizationClient
import co.velverel.app.cart.CartState
import co.velverel.app.cart.CartStore
import co.velverel.app.ui.design.CommerceBackButton
import co.velverel.app.ui.design.CommerceScaffold
import co.velverel.app.ui.design.CommerceTopAppBar
import androidx.compose.runtime.collectAsState
import java.util.concurrent.CancellationException
import co.velverel.app.ui.design.CommerceCard
import co.velverel.app.ui.design.CommerceLoading
import co.velverel.app.ui.design.CommerceNotice
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberUpdatedState
import co.velverel.app.promotions.PromotionCodeField
import co.velverel.app.promotions.PromotionQuote
import co.velverel.app.promotions.PromotionSummary
import co.velverel.app.ui.design.CheckoutAmountRow
import co.velverel.app.ui.design.CheckoutProductRow
import androidx.compose.runtime.MutableState
import co.velverel.app.orders.OrderProgressView
import co.velverel.app.orders.orderProgress
import co.velverel.app.pickup.ui.pickupDateText
import kotlinx.coroutines.CoroutineScope

/*
 * Delivery request screen: the header, notices, the checkout cards and the
 * submit and authorization buttons.
 */
@Composable
fun DeliveryRequestScreen(
    client: DeliveryClient,
    store: CartStore,
    onBack: () -> Unit,
    onOpenMyOrders: () -> Unit,
    privacyClient: CustomerPrivacyAuthorizationClient,
    nowMillis: Long,
    onConfirmed: (DeliveryReceipt) -> Unit,
    readOnly: Boolean = false,
) {
    // Coroutines started from buttons belong to this composition and are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // The cart comes from the app's cart store and follows its changes.
    val cartState by store.state.collectAsState()
    var phase by remember { mutableStateOf(CommercePhase.Loading) }
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val nameState = remember { mutableStateOf("") }; var name by nameState
    val phoneState = remember { mutableStateOf("") }; var phone by phoneState
    val addressState = remember { mutableStateOf("") }; var address by addressState
    val notesState = remember { mutableStateOf("") }; var notes by notesState
    // Cash, the choice offered without a checkout, until a checkout preview supplies a default;
    // submit requires it to be one of the offered methods.
    val paymentState = remember { mutableStateOf("cash") }; var paymentMethod by paymentState
    val promoState = remember { mutableStateOf<PromotionQuote?>(null) }
    // A typed code with no quote yet blocks submit until it is applied or removed.
    val promoUnresolved = remember { mutableStateOf(false) }
    val checkoutState = remember { mutableStateOf<DeliveryCheckout?>(null) }; var checkout by checkoutState
    val errorState = remember { mutableStateOf<String?>(null) }; var errorMessage by errorState
    // While true, the form is replaced by the resume flow so a second delivery cannot be created.
    val pendingState = remember { mutableStateOf(false) }; var pendingSend by pendingState
    // The address card's holders: the saved-address sheet, the pin and the point it was checked for,
    // the coverage verdict and its error, and the map's centre and revisions.
    val sheetState = remember { mutableStateOf(false) }
    val pointState = remember { mutableStateOf<DeliveryPoint?>(null) }
    val checkedState = remember { mutableStateOf<DeliveryPoint?>(null) }
    val coverageState = remember { mutableStateOf<String?>(null) }
    val coveredState = remember { mutableStateOf(false) }; var coverageConfirmed by coveredState
    var coverageChecking by remember { mutableStateOf(false) }
    val coverageError = remember { mutableStateOf<String?>(null) }
    val revisionState = remember { mutableStateOf(0) }
    val centerState = remember { mutableStateOf<DeliveryPoint?>(null) }
    val mapResetState = remember { mutableStateOf(0) }
    var authorizationRequested by remember { mutableStateOf(false) }

    // With an empty cart no preview is requested and the screen becomes Ready with no checkout,
    // which leads to the unavailable notice.
    suspend fun loadLiveCheckout(lines: List<co.velverel.app.cart.CartLine>) {
        if (lines.isEmpty()) {
            checkout = null
            errorMessage = null
            phase = CommercePhase.Ready
            return
        }
        // The lines only decide whether the account's checkout is asked for.
        phase = CommercePhase.Loading
        runCatching { client.checkout() }
            .onSuccess {
                // An earlier choice is kept; otherwise the first offered method is used, and
                // "cash" if none are offered. For example, methods ["card","cash"] with no choice
                // give "card". A choice exists only once an earlier checkout was shown, and is kept
                // while that method is still offered.
                paymentMethod = paymentMethod.takeIf { method -> checkout != null && method in it.paymentMethods } ?: it.paymentMethods.firstOrNull() ?: "cash"
                checkout = it
                // A disabled checkout still ends in Ready rather than Error, so the notice appears
                // without the form.
                errorMessage = if (it.enabled) null else "El domicilio todavía no está disponible para esta cuenta."
                phase = CommercePhase.Ready
            }
            .onFailure { error ->
                if ((error as? DeliveryFailure)?.code == "DELIVERY_DISABLED") {
                    checkout = null
                    errorMessage = "El domicilio todavía no está disponible para esta cuenta."
                    phase = CommercePhase.Ready
                } else {
                    checkout = null
                    errorMessage = deliveryError(error)
                    phase = CommercePhase.Error
                }
            }
    }

    // Asks the server again whether delivery is offered to this account.
    fun reloadCheckout() {
        // It leaves paymentMethod unchanged.
        scope.launch {
            busy = true
            errorMessage = null
            phase = CommercePhase.Loading
            runCatching { client.checkout() }
                .onSuccess { checkout = it; phase = CommercePhase.Ready }
                .onFailure { error -> checkout = null; errorMessage = error.message ?: "No pudimos consultar el domicilio."; phase = CommercePhase.Error }
            busy = false
        }
    }

    // Runs again, cancelling the previous run, whenever the store or client changes; busy stays true
    // across the loads.
    LaunchedEffect(store, client) {
        busy = true
        errorMessage = null
        phase = CommercePhase.Loading
        // A stored request whose outcome is unknown puts the screen in pending mode first.
        pendingSend = runCatching { client.pending() }.getOrDefault(false)
        runCatching { store.state.value }
            .onSuccess { loaded ->
                // This runs only after the cart has loaded, because the preview needs its lines.
                loadLiveCheckout(loaded.cart?.lines.orEmpty())
            }
            .onFailure {
                errorMessage = it.message ?: "No pudimos cargar el domicilio."
                checkout = null
                phase = CommercePhase.Error
            }
        busy = false
    }

    // Each new pin, and each "Corregir punto", is checked once: the checkout for that point carries
    // its coverage, fee and quote. A result for a pin that moved meanwhile is dropped.
    LaunchedEffect(pointState.value, mapResetState.value) {
        val point = pointState.value ?: return@LaunchedEffect
        coverageChecking = true
        try {
            val result = client.checkout(point)
            if (pointState.value == point) {
                checkout = result; coverageConfirmed = result.quote != null
                coverageState.value = result.serviceHours?.status ?: "checked"; checkedState.value = point
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { coverageError.value = deliveryError(e) } finally { coverageChecking = false }
    }

    // Choosing a saved address fills the form and centres the map on it; the pin is placed again.
    if (sheetState.value) {
        DeliveryAddressPicker(client, addressState, notesState, nameState, phoneState, sheetState, remember { mutableStateOf(DeliveryPoint(0.0, 0.0)) },
            centerState, revisionState, pointState, remember { mutableStateOf(false) }, remember { mutableStateOf<String?>(null) }, mapResetState)
        return
    }
    CommerceScaffold(topBar = { CommerceTopAppBar({ Text("Domicilio") }, navigationIcon = { CommerceBackButton(onBack) }) }) { padding ->
    // Tapping empty space clears focus, which closes the keyboard. imePadding comes before
    // scrolling so content can scroll above the keyboard.
    Column(Modifier.fillMaxSize().padding(padding).imePadding().pointerInput(focus) { detectTapGestures(onTap = { focus.clearFocus() }) }.verticalScroll(androidx.compose.foundation.rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        Text("Hasta tu puerta", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("El envío se calcula según tu dirección", color = MaterialTheme.colorScheme.onSurfaceVariant)
        errorMessage?.let { CommerceNotice("No pudimos continuar", it, true, "Ir a Cuenta", onOpenMyOrders) }
        // Both the pending-send and enabled-checkout cases show the processing text; otherwise the
        // text says the delivery is being checked.
        if (busy) CommerceLoading(if (pendingSend) "Procesando solicitud…" else if (checkout?.enabled == true) "Procesando solicitud…" else "Consultando domicilio…", Modifier.fillMaxWidth())
        // Pending send takes priority over the form and the unavailable notice.
        if (pendingSend) {
            CommerceNotice("Hay un envío pendiente", "Conservamos los datos que autorizaste. Consulta el resultado antes de crear otra solicitud.")
            Button(onClick = {
                scope.launch {
                    // Only success leaves this mode, by handing the receipt to onConfirmed. A failure
                    // keeps pendingSend while the stored request is still there.
                    retryDeliveryRequest(onConfirmed, client, busyState, errorState, promoState, promoUnresolved, pendingState)
                }
            }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Consultar resultado") }
        } else if (checkout?.enabled == true) {
            CommerceCard { DeliveryRequestContent(addressState, notesState, focus, coverageChecking, busyState, sheetState, pointState, coverageState, coveredState, coverageError, revisionState, checkoutState, centerState, mapResetState) }
            CommerceCard { RecipientFields(name, phone, busy, { name = it }, { phone = it }) }
            CommerceCard {
                ReviewStep(revisionState.value.toLong(), client, cartState, checkout, promoState.value, promoUnresolved.value, pointState.value, address, coverageChecking,
                    checkedState.value != null, checkedState.value, paymentMethod, { paymentMethod = it }, { promoState.value = it }, { promoUnresolved.value = it })
            }
            // Service hours appear only once coverage is confirmed for the address that was
            // quoted.
            if (coverageConfirmed && pointState.value == checkedState.value) DeliveryServiceHoursCard(checkout?.serviceHours)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (checkout?.authorizationSaved != true) {
                    Text("Completa una vez la autorización de pedidos en tu cuenta.")
                    // Sets authorizationRequested before navigating to the account screen through
                    // onOpenMyOrders.
                    OutlinedButton(
                        onClick = {
                            authorizationRequested = true
                            onOpenMyOrders()
                        }
                    ) { Text("Recargar autorizaciones") }
                }
            }
            // Every rule must hold to enable submit. For example, phone "+573001234567" matches
            // "+573" followed by nine digits, while "3001234567" does not. The trimmed name needs
            // at least 2 characters and the trimmed address at least 8. Every cart line must have
            // a quantity from 1 to 9, and a null cart fails. Authorization must be saved, and
            // coverage must be confirmed for the quoted address. A promo error blocks submit
            // unless promotion codes are available.
            Button(onClick = {
                scope.launch {
                    // A failure whose outcome is unknown leaves the stored request, which puts the
                    // screen in pending mode; a definitive rejection returns to the form.
                    submitDeliveryRequest(onConfirmed, client, busyState, errorState, nameState, phoneState, addressState, notesState, pointState, checkoutState, paymentState, promoState, promoUnresolved, pendingState)
                }
            }, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !promoUnresolved.value && !busy && !readOnly && (checkout?.paymentMethods ?: listOf("cash")).contains(paymentMethod) && checkout?.authorizationSaved == true && coverageConfirmed && pointState.value == checkedState.value && name.trim().length >= 2 && phone.matches(Regex("\\+573[0-9]{9}")) && address.trim().length >= 8 && cartState.readyForPickup && cartState.cart?.lines?.all { it.quantity in 1..9 } == true) { Text("Enviar solicitud") }
        } else if (!busy) {
            // This covers a missing or disabled checkout and load errors, shown once loading
            // finishes; the button runs reloadCheckout.
            CommerceNotice("Domicilios en prueba", "Este servicio está disponible solo para las cuentas del piloto. Puedes seguir solicitando recogida en tienda.")
            OutlinedButton(onClick = ::reloadCheckout, Modifier.fillMaxWidth()) { Text("Reintentar") }
        }
    }
    }
}

/*
 * Renders the review step as one column: the cart lines, an optional promotion code field, the
 * amounts and the payment method choice. It keeps no state of its own. The caller passes in every
 * value, and changes go back through onPayment, onPromoQuote and onPromoUnresolved. The fee and
 * total are shown only after the address check has run for the point now selected. While a
 * promotion quote exists, PromotionSummary takes the place of the plain amount rows.
 */
// Review step of the delivery request: cart lines, the promotion code field,
// the totals and the payment method choice.
@Composable
private fun ColumnScope.ReviewStep(
    revision: Long,
    client: DeliveryClient,
    uiState: CartState,
    checkout: DeliveryCheckout?,
    promoQuote: PromotionQuote?,
    promoUnresolved: Boolean,
    point: DeliveryPoint?,
    addressLabel: String?,
    checking: Boolean,
    autoChecked: Boolean,
    lastCheckedPoint: DeliveryPoint?,
    payment: String,
    onPayment: (String) -> Unit,
    onPromoQuote: (PromotionQuote?) -> Unit,
    onPromoUnresolved: (Boolean) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("3. Revisa tu solicitud", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // A null cart renders no rows, and each row prices its line with the snapshot's priceCop.
        uiState.cart?.lines?.forEach { line ->
            CheckoutProductRow(
                name = line.snapshot.productName,
                presentation = line.snapshot.presentation,
                quantity = line.quantity,
                unitPrice = line.snapshot.priceCop,
                imageUrl = line.snapshot.imageUrl
            )
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.outlineVariant)

        // The field stays shown once a quote exists or a typed code is still unresolved, even if
        // checkout later becomes null or stops offering codes.
        if (checkout?.promotionCodesAvailable == true || promoQuote != null || promoUnresolved) {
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
                removalEnabled = !checking,
                onQuote = onPromoQuote,
                onUnresolved = onPromoUnresolved,
                request = remember(client) { { code: String -> client.promotion(code, "delivery", currentPoint.value) } }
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
                PromotionSummary(promoQuote, delivery = true)
            } else {
                // For example, a subtotal of 50000 with a fee of 5000 shows a total of 55000.
                CheckoutAmountRow("Total", uiState.subtotalCop + (checkout?.fee ?: 0L), emphasized = true)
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

/*
 * Renders one delivery receipt as a card and loads the user's delivery history page by page into
 * Compose state. The card takes everything it shows from a single DeliveryReceipt. The history
 * helpers start a coroutine that asks the client for the history and stores it; the service
 * answers it whole, so the cursor ends empty. The loadingMore flag keeps a second fetch from
 * starting while one is running.
 */
@Composable fun DeliveryOrderCard(order: DeliveryReceipt) {
  CommerceCard { Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
    Text(deliveryProgressMessage(order.status, order.location), style = MaterialTheme.typography.headlineSmall)
    // The service-hours card appears only when the receipt carries service hours.
    order.serviceHours?.let { DeliveryServiceHoursCard(it, true) }
    Text(order.id, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    OrderProgressView(orderProgress(order.status, true))
    order.updatedAt?.let { Text("Última actualización: " + pickupDateText(it), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Text(order.address, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    order.items.forEach { item -> CheckoutProductRow(item.name, item.presentation, item.quantity, item.unitPrice, item.imageUrl) }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    // A promotion summary already includes the breakdown of amounts.
    val promotion = order.promotion
    // When there is a promotion, the three amount rows are left out so the amounts are not shown
    // twice.
    if (promotion != null) PromotionSummary(promotion, true) else {
      CheckoutAmountRow("Productos", order.products, false)
      CheckoutAmountRow("Envío", order.fee, false)
      CheckoutAmountRow("Total", order.total, true)
    }
    // Only the value "laureles" shows as Laureles. Any other non-null location shows as Itagüí.
    order.location?.let { Text("Sede: ${if (it == "laureles") "Laureles" else "Itagüí"}", style = MaterialTheme.typography.bodyMedium) }
    DeliveryPaymentCard(order.payment, order.status, order.expiresAt, order.total, order.paymentQRURL)
    // Cash reminder for orders on the way that are not paid by transfer.
    if (order.status == "in_transit" && order.payment?.method != "manual_transfer") Text("Ten listo el efectivo para recibirlo.", style = MaterialTheme.typography.bodyMedium)
  } }
}

private fun launchDeliveryHistory(scope: CoroutineScope, client: DeliveryClient, accessToken: String, loading: MutableState<Boolean>, loadingMore: MutableState<Boolean>, receipts: MutableState<List<DeliveryReceipt>>, cursor: MutableState<String?>, message: MutableState<String?>) {
  scope.launch { loadDeliveryHistory(client, accessToken, loading, loadingMore, receipts, cursor, message) }
}

private suspend fun loadDeliveryHistory(client: DeliveryClient, accessToken: String, loading: MutableState<Boolean>, loadingMore: MutableState<Boolean>, receipts: MutableState<List<DeliveryReceipt>>, cursor: MutableState<String?>, message: MutableState<String?>) {
  // A blank token or a fetch already in progress makes this return without touching any state.
  if (accessToken.isBlank() || loadingMore.value) return
  loadingMore.value = true
  message.value = null
  // The list changes only after history returns (the service answers the whole history, so there is
  // no next cursor). A failure leaves both unchanged and only sets the message.
  runCatching { receipts.value = client.history(); cursor.value = null }.onFailure { message.value = "No pudimos cargar tus pedidos." }
  // Both flags are cleared on success and on failure alike.
  loading.value = false
  loadingMore.value = false
}

/**
 * Runs the same appending loader with the current list and cursor.
 */
private fun launchDeliveryHistoryReload(scope: CoroutineScope, client: DeliveryClient, accessToken: String, loading: MutableState<Boolean>, loadingMore: MutableState<Boolean>, receipts: MutableState<List<DeliveryReceipt>>, cursor: MutableState<String?>, message: MutableState<String?>) {
  scope.launch { loadDeliveryHistory(client, accessToken, loading, loadingMore, receipts, cursor, message) }
}
