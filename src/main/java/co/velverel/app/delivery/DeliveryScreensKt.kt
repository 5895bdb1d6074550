/*
 * Shows a delivery request screen that loads the profile, cart and delivery checkout when it
 * opens, then either offers a delivery form or a notice that delivery is unavailable. All state
 * lives in remembered Compose variables shared by the suspend helper, the launched effect and the
 * button coroutines. Startup runs in order: profile, then cart, then checkout preview. Submitting
 * calls createDelivery and hands the new request id to onResult. A failure with an uncertain
 * outcome switches the screen to a pending-send mode that only allows resuming that request.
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
import co.velverel.app.ui.design.CommerceCard
import co.velverel.app.ui.design.CommerceLoading
import co.velverel.app.ui.design.CommerceNotice
import kotlinx.coroutines.launch

/*
 * Delivery request screen: the header, notices, the checkout cards and the
 * submit and authorization buttons.
 */
@Composable
fun DeliveryRequestScreen(
    client: DeliveryClient,
    account: AccountClient,
    authClient: CustomerPrivacyAuthorizationClient,
    onAccountClick: () -> Unit,
    onResult: (String) -> Unit,
    padding: PaddingValues,
    readOnly: Boolean,
    nowMillis: Long
) {
    // Coroutines started from buttons belong to this composition and are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // The cart client is rebuilt only when a different account instance is passed in.
    val cart = remember(account) { CartClient(account) }
    var phase by remember { mutableStateOf(CommercePhase.Loading) }
    var busy by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Stays null until a checkout preview supplies a default; submit requires it to be one of the
    // offered methods.
    var paymentMethod by remember { mutableStateOf<String?>(null) }
    var promoError by remember { mutableStateOf<String?>(null) }
    var promoLoading by remember { mutableStateOf(false) }
    var checkout by remember { mutableStateOf<DeliveryCheckout?>(null) }
    var cartState by remember { mutableStateOf(CartState()) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // While true, the form is replaced by the resume flow so a second delivery cannot be created.
    var pendingSend by remember { mutableStateOf(false) }
    var addressReference by remember { mutableStateOf("") }
    var quotedAddress by remember { mutableStateOf<String?>(null) }
    var checkedAddress by remember { mutableStateOf<String?>(null) }
    var coverageConfirmed by remember { mutableStateOf(false) }
    var coverageChecking by remember { mutableStateOf(false) }
    var coverageMessage by remember { mutableStateOf<String?>(null) }
    var addressExpanded by remember { mutableStateOf(false) }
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
        // Each cart line is reduced to product id and quantity before the preview call.
        phase = CommercePhase.Loading
        runCatching { client.checkoutPreview(lines.map { co.velverel.app.commerce.ResolvedCartLine(it.productId, it.quantity) }).getOrThrow() }
            .onSuccess {
                checkout = it
                // A disabled checkout still ends in Ready rather than Error, so the notice appears
                // without the form.
                errorMessage = if (it.enabled) null else "El domicilio todavía no está disponible para esta cuenta."
                // An earlier choice is kept; otherwise the first offered method is used, and
                // "cash" if none are offered. For example, methods ["card","cash"] with no choice
                // give "card".
                paymentMethod = paymentMethod ?: it.paymentMethods.firstOrNull() ?: "cash"
                phase = CommercePhase.Ready
            }
            .onFailure { error ->
                if (error is ApiException && error.status == 404) {
                    checkout = null
                    errorMessage = "El domicilio todavía no está disponible para esta cuenta."
                    phase = CommercePhase.Ready
                } else {
                    checkout = null
                    errorMessage = error.message ?: "No pudimos consultar el domicilio."
                    phase = CommercePhase.Error
                }
            }
    }

    // Asks the server again whether delivery is offered to this account.
    fun reloadCheckout() {
        // This uses checkout() rather than the cart-based preview, and it leaves paymentMethod
        // unchanged.
        scope.launch {
            busy = true
            errorMessage = null
            phase = CommercePhase.Loading
            runCatching { client.checkout().getOrThrow() }
                .onSuccess { checkout = it; phase = CommercePhase.Ready }
                .onFailure { error -> checkout = null; errorMessage = error.message ?: "No pudimos consultar el domicilio."; phase = CommercePhase.Error }
            busy = false
        }
    }

    // Runs again, cancelling the previous run, whenever account or client changes; busy stays true
    // across all three loads.
    LaunchedEffect(account, client) {
        busy = true
        errorMessage = null
        phase = CommercePhase.Loading
        // A profile failure is ignored. Name and phone are overwritten only with non-blank values,
        // so typed input survives an empty profile.
        runCatching { account.profile().getOrThrow() }
            .onSuccess {
                name = it.name?.takeIf(String::isNotBlank) ?: name
                phone = it.phone.takeIf(String::isNotBlank) ?: phone
            }
        runCatching { cart.loadInitial().getOrThrow() }
            .onSuccess { loaded ->
                cartState = loaded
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

    // Tapping empty space clears focus, which closes the keyboard. imePadding comes before
    // scrolling so content can scroll above the keyboard.
    Column(Modifier.fillMaxSize().padding(padding).imePadding().pointerInput(focus) { detectTapGestures(onTap = { focus.clearFocus() }) }.verticalScroll(androidx.compose.foundation.rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        Text("Hasta tu puerta", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("El envío se calcula según tu dirección", color = MaterialTheme.colorScheme.onSurfaceVariant)
        errorMessage?.let { CommerceNotice("No pudimos continuar", it, true, "Ir a Cuenta", onAccountClick) }
        // Both the pending-send and enabled-checkout cases show the processing text; otherwise the
        // text says the delivery is being checked.
        if (busy) CommerceLoading(if (pendingSend) "Procesando solicitud…" else if (checkout?.enabled == true) "Procesando solicitud…" else "Consultando domicilio…", Modifier.fillMaxWidth())
        // Pending send takes priority over the form and the unavailable notice.
        if (pendingSend) {
            CommerceNotice("Hay un envío pendiente", "Conservamos los datos que autorizaste. Consulta el resultado antes de crear otra solicitud.")
            Button(onClick = {
                scope.launch {
                    busy = true; errorMessage = null
                    // Only success leaves this mode, by handing the id to onResult. Every failure
                    // path keeps pendingSend true.
                    runCatching { client.resumeDelivery().getOrThrow() }
                        .onSuccess { onResult(it.request.id) }
                        .onFailure {
                            errorMessage = it.message ?: "No pudimos recuperar el estado del envío."
                            if (it !is ApiException || (it.status == null && !it.providerRejected)) {
                                pendingSend = true
                            }
                        }
                    busy = false
                }
            }, Modifier.fillMaxWidth(), enabled = !busy) {}
        } else if (checkout?.enabled == true) {
            CommerceCard { DeliveryAddressFields(address, notes, focus, readOnly, busy, addressReference, quotedAddress, checkedAddress, coverageConfirmed, coverageChecking, coverageMessage, checkout, phase, addressExpanded) }
            CommerceCard { DeliveryContactFields(name, phone, busy) }
            CommerceCard { DeliveryPromotionFields(nowMillis, client, cartState, checkout, promoError, promoLoading, quotedAddress, address, busy, coverageConfirmed, checkedAddress, paymentMethod) }
            // Service hours appear only once coverage is confirmed for the address that was
            // quoted.
            if (coverageConfirmed && quotedAddress == checkedAddress) DeliveryServiceHoursCard(checkout?.serviceHours)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (checkout?.authorizationSaved != true) {
                    Text("Completa una vez la autorización de pedidos en tu cuenta.")
                    // Sets authorizationRequested and invalidates authClient before navigating to
                    // the account screen through onAccountClick.
                    OutlinedButton(
                        onClick = {
                            authorizationRequested = true
                            authClient.invalidate()
                            onAccountClick()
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
                    // pendingSend is set before the request, so the screen is already in pending
                    // mode while the call is in flight.
                    busy = true; pendingSend = true; errorMessage = null
                    runCatching {
                        client.createDelivery(
                            customerName = name.trim(), customerPhone = phone.trim(), destinationAddress = address.trim(), notes = notes.trim().takeIf(String::isNotBlank),
                            paymentMethod = paymentMethod ?: "cash"
                        ).getOrThrow()
                    }
                        .onSuccess {
                            pendingSend = false
                            onResult(it.request.id)
                        }
                        .onFailure {
                            errorMessage = it.message ?: "No pudimos crear el domicilio."
                            // Pending mode is kept only for an ApiException with no status and
                            // providerRejected set. Every other failure clears it and returns to
                            // the form.
                            pendingSend = it is ApiException && it.status == null && it.providerRejected
                        }
                    busy = false
                }
            }, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = (promoError == null || checkout?.promotionCodesAvailable == true) && !promoLoading && !busy && !readOnly && (checkout?.paymentMethods ?: listOf("cash")).contains(paymentMethod) && checkout?.authorizationSaved == true && coverageConfirmed && quotedAddress == checkedAddress && name.trim().length >= 2 && phone.matches(Regex("\\+573[0-9]{9}")) && address.trim().length >= 8 && cartState.readyForPickup && cartState.cart?.lines?.all { it.quantity in 1..9 } == true) {}
        } else if (!busy) {
            // This covers a missing or disabled checkout and load errors, shown once loading
            // finishes; the button runs reloadCheckout.
            CommerceNotice("Domicilios en prueba", "Este servicio está disponible solo para las cuentas del piloto. Puedes seguir solicitando recogida en tienda.")
            OutlinedButton(onClick = ::reloadCheckout, Modifier.fillMaxWidth()) {}
        }
    }
}
