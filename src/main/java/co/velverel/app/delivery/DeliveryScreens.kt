/*
 * Keeps the delivery request screen's state in separate Compose MutableState holders, each read
 * and written only through small get and set helpers, and drives that state through the delivery
 * client. Loading and submitting both raise the busy flag, clear the error, call the client, and
 * then lower busy whether or not a call threw. Any caught exception is stored as an error message
 * via deliveryError. Confirming closes the dialog and then submits on the given scope. Picking a
 * saved address copies its fields into the form and resets the map, list and promo state before
 * closing the picker.
 */
package co.velverel.app.delivery

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import co.velverel.app.addresses.AddressBookScreen
import co.velverel.app.promotions.PromotionQuote
import co.velverel.app.ui.design.CommerceBackButton
import co.velverel.app.ui.design.CommerceTopAppBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp
import co.velverel.app.ui.design.CommerceLoading
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import co.velverel.app.ui.design.CommerceActionButton
import co.velverel.app.ui.design.CommerceNotice
import co.velverel.app.ui.design.CommerceScaffold
import co.velverel.app.ui.design.CommerceTone
import co.velverel.app.ui.design.CommerceTokens
import co.velverel.app.ui.design.OrderRefreshBox
import java.util.concurrent.CancellationException
import java.text.NumberFormat
import java.util.Locale

// The read and write helpers for the delivery request screen's state, the loaders that fill that
// state from the delivery client, the cards of the request form (address and map, recipient), the
// address picker, the top bar, and the confirmation and history screens.
fun setCheckout(state: MutableState<DeliveryCheckout?>, checkout: DeliveryCheckout?) { state.value = checkout }
fun setError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setName(state: MutableState<String>, value: String) { state.value = value }
private fun setPhone(state: MutableState<String>, value: String) { state.value = value }
private fun setAddress(state: MutableState<String>, value: String) { state.value = value }
private fun setInstructions(state: MutableState<String>, value: String) { state.value = value }
private fun setDeliveryPoint(state: MutableState<DeliveryPoint>, point: DeliveryPoint) { state.value = point }
fun setPendingPoint(state: MutableState<DeliveryPoint?>, point: DeliveryPoint?) { state.value = point }
private fun setPromoCode(state: MutableState<String?>, value: String?) { state.value = value }
private fun setCenter(state: MutableState<DeliveryPoint?>, point: DeliveryPoint?) { state.value = point }
private fun isBusy(state: MutableState<Boolean>) = state.value
private fun setSheetVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun addressText(state: MutableState<String>) = state.value
private fun setAddressText(state: MutableState<String>, value: String) { state.value = value }
private fun notes(state: MutableState<String>) = state.value
private fun setNotes(state: MutableState<String>, value: String) { state.value = value }
private fun selectedPoint(state: MutableState<DeliveryPoint?>) = state.value
private fun setSelectedPoint(state: MutableState<DeliveryPoint?>, point: DeliveryPoint?) { state.value = point }
private fun chosenPoint(state: MutableState<DeliveryPoint?>) = state.value
private fun setChosenPoint(state: MutableState<DeliveryPoint?>, point: DeliveryPoint?) { state.value = point }
private fun coverageStatus(state: MutableState<String?>) = state.value
private fun setCoverageStatus(state: MutableState<String?>, value: String?) { state.value = value }
private fun isCovered(state: MutableState<Boolean>) = state.value
private fun setCovered(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun errorMessage(state: MutableState<String?>) = state.value
private fun setErrorMessage(state: MutableState<String?>, value: String?) { state.value = value }
private fun revision(state: MutableState<Int>) = state.value
private fun setRevision(state: MutableState<Int>, value: Int) { state.value = value }
private fun mapResetCount(state: MutableState<Int>) = state.value
private fun setMapResetCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun checkout(state: MutableState<DeliveryCheckout?>) = state.value
private fun money(value: Long): String =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-CO")).apply { maximumFractionDigits = 0 }.format(value)

fun getQuote(state: MutableState<PromotionQuote?>): PromotionQuote? = state.value

/**
 * These helpers only read or assign the value of the holder passed in and keep no state
 * themselves, so a value is shared only when every reader and writer is given the same holder.
 */
private fun getPromoBusy(state: MutableState<Boolean>): Boolean = state.value

fun setPromoBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMapOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMapOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getCheckout(state: MutableState<DeliveryCheckout?>): DeliveryCheckout? = state.value

fun getBusy(state: MutableState<Boolean>): Boolean = state.value

fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getError(state: MutableState<String?>): String? = state.value

private fun getPending(state: MutableState<Boolean>): Boolean = state.value

fun setPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getNotice(state: MutableState<String>): String = state.value

fun getName(state: MutableState<String>): String = state.value

fun getPhone(state: MutableState<String>): String = state.value

fun getAddress(state: MutableState<String>): String = state.value

fun getInstructions(state: MutableState<String>): String = state.value

fun getDeliveryPoint(state: MutableState<DeliveryPoint>): DeliveryPoint = state.value

fun getPendingPoint(state: MutableState<DeliveryPoint?>): DeliveryPoint? = state.value

private fun getManualEntry(state: MutableState<Boolean>): Boolean = state.value

fun setManualEntry(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPromoOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPromoOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPromoCode(state: MutableState<String?>): String? = state.value

fun getRefreshCount(state: MutableState<Int>): Int = state.value

fun setRefreshCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getListVersion(state: MutableState<Int>): Int = state.value

private fun setListVersion(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getCenter(state: MutableState<DeliveryPoint?>): DeliveryPoint? = state.value

// Reads the pending flag and the checkout, then centers the map on the first origin.
fun loadDeliveryRequest(
    scope: CoroutineScope,
    client: DeliveryClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    pending: MutableState<Boolean>,
    checkout: MutableState<DeliveryCheckout?>,
    center: MutableState<DeliveryPoint?>,
) {
    // The work runs in a coroutine on the given scope, so this function returns before the client
    // is called.
    scope.launch {
        setBusy(busy, true)
        setError(error, null)
        try {
            // Pending is fetched before the checkout. If pending() throws, the checkout and center
            // keep their earlier values.
            setPending(pending, client.pending())
            setCheckout(checkout, client.checkout())
            // Reads the checkout back through its holder. The center is set only when that
            // checkout is non-null and has at least one location. An empty locations list makes
            // firstOrNull return null, so the previous center stays.
            getCheckout(checkout)?.locations?.firstOrNull()?.let { setCenter(center, it.point) }
        } catch (e: Exception) {
            setError(error, deliveryError(e))
        }
        // This is not in a finally block, but every Exception is caught above, so busy is lowered
        // after both a normal run and a failed one.
        setBusy(busy, false)
    }
}

/**
 * Suspends in the caller's coroutine and does not launch its own.
 */
private suspend fun submitDeliveryRequest(
    client: DeliveryClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    pending: MutableState<Boolean>,
    checkout: MutableState<DeliveryCheckout?>,
    deliveryPoint: MutableState<DeliveryPoint>,
    pendingPoint: MutableState<DeliveryPoint?>,
) {
    setBusy(busy, true)
    setError(error, null)
    try {
        // Sends the currently chosen delivery point, not the pending point.
        client.checkout(getDeliveryPoint(deliveryPoint))
        // The pending point is cleared only after that checkout returns without throwing. On
        // failure, the pending point and the pending flag are left as they were.
        setPendingPoint(pendingPoint, null)
        setPending(pending, true)
        // If this checkout() call throws after the request succeeded, pending is already true and
        // the pending point already cleared, while the error is set and the old checkout remains.
        setCheckout(checkout, client.checkout())
    } catch (e: Exception) {
        setError(error, deliveryError(e))
    }
    setBusy(busy, false)
}

private fun confirmDeliveryRequest(
    scope: CoroutineScope,
    confirmOpen: MutableState<Boolean>,
    client: DeliveryClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    pending: MutableState<Boolean>,
    checkout: MutableState<DeliveryCheckout?>,
    deliveryPoint: MutableState<DeliveryPoint>,
    pendingPoint: MutableState<DeliveryPoint?>,
) {
    // The dialog closes right away, before the submit coroutine runs, and stays closed even if the
    // submit later fails.
    setConfirmOpen(confirmOpen, false)
    scope.launch {
        submitDeliveryRequest(
            client, busy, error, pending, checkout, deliveryPoint, pendingPoint,
        )
    }
}

@Composable
fun DeliveryAddressPicker(
    client: DeliveryClient,
    address: MutableState<String>,
    instructions: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    mapOpen: MutableState<Boolean>,
    deliveryPoint: MutableState<DeliveryPoint>,
    center: MutableState<DeliveryPoint?>,
    listVersion: MutableState<Int>,
    pendingPoint: MutableState<DeliveryPoint?>,
    manualEntry: MutableState<Boolean>,
    promoCode: MutableState<String?>,
    refreshCount: MutableState<Int>,
) {
    AddressBookScreen(
        client = client.addresses,
        onBack = { setMapOpen(mapOpen, false) },
        onSelect = { saved ->
            setAddress(address, saved.text)
            setInstructions(instructions, saved.instructions)
            setName(name, saved.name); setPhone(phone, saved.phone); setDeliveryPoint(deliveryPoint, saved.point)
            setCenter(center, saved.point); setListVersion(listVersion, getListVersion(listVersion) + 1)
            setPendingPoint(pendingPoint, null); setManualEntry(manualEntry, false); setPromoCode(promoCode, null)
            setRefreshCount(refreshCount, getRefreshCount(refreshCount) + 1)
            setMapOpen(mapOpen, false)
        },
    )
}

@Composable
fun DeliveryTopBar(onBack: () -> Unit) {
    // Shows a fixed title with a back button that calls the given onBack.
    CommerceTopAppBar(
        title = { Text("Mis direcciones", fontWeight = FontWeight.SemiBold) },
        navigationIcon = { CommerceBackButton(onBack) },
    )
}

/*
 * Builds the delivery-request card of the checkout screen and sends the chosen drop-off point to a
 * DeliveryClient. All screen state lives in MutableState holders passed in from the caller and is
 * read and written through small getter and setter helpers. Address edits, branch buttons and map
 * taps all clear the pin's coverage result and error, so a stale verdict is never shown for a new
 * point.
 */
// Contenido de la tarjeta de entrega: dirección, nota, sedes, mapa y estado de cobertura.
@Composable
internal fun ColumnScope.DeliveryRequestContent(
    addressState: MutableState<String>,
    notesState: MutableState<String>,
    focusManager: FocusManager,
    checking: Boolean,
    busyState: MutableState<Boolean>,
    sheetState: MutableState<Boolean>,
    selectedPointState: MutableState<DeliveryPoint?>,
    coverageState: MutableState<String?>,
    coveredState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    revisionState: MutableState<Int>,
    checkoutState: MutableState<DeliveryCheckout?>,
    chosenPointState: MutableState<DeliveryPoint?>,
    mapResetState: MutableState<Int>,
) {
    // This nested Column spaces the card's rows 12.dp apart, inside the caller's ColumnScope.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Text("1. ¿Dónde lo recibes?", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    // Opens the address search sheet through sheetState and is disabled while a request is busy.
    OutlinedButton(
        onClick = { setSheetVisible(sheetState, true) },
        enabled = !isBusy(busyState),
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Buscar dirección") }
    OutlinedTextField(
        value = addressText(addressState),
        onValueChange = { value: String ->
            if (value.length <= 240) {
                setAddressText(addressState, value)
                // Changing the address drops the pin, its coverage status, its covered flag and
                // its error, then increments the revision passed to DeliveryMap.
                setSelectedPoint(selectedPointState, null)
                setCoverageStatus(coverageState, null)
                setCovered(coveredState, false); setErrorMessage(errorState, null); setRevision(revisionState, revision(revisionState) + 1)
            }
        },
        enabled = !isBusy(busyState),
        label = { Text("Dirección o nombre") },
        supportingText = { Text("Ej. Calle 45 # 12-30, Ciudad") },
        modifier = Modifier.fillMaxWidth(),
    )
    // Notes follow the same rule with a 500-character limit, and changing them keeps the pin and
    // its coverage result.
    OutlinedTextField(
        value = notes(notesState), onValueChange = { if (it.length <= 500) setNotes(notesState, it) },
        enabled = !isBusy(busyState), label = { Text("Nota para el mensajero (opcional)") }, modifier = Modifier.fillMaxWidth(),
    )
    Text("Marca la entrada de tu dirección en el mapa.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Cada sede centra el mapa en su punto y reinicia la selección.
    Text("Acercar el mapa a una sede", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // checkoutState must hold a checkout whenever this renders, because the non-null assertion
        // throws on null.
        for (pickupLocation in checkout(checkoutState)!!.locations) {
            // Each branch button moves the map centre to that branch's point and clears the pin
            // and its result, just as an address edit does.
            OutlinedButton(
                onClick = {
                    focusManager.clearFocus()
                    setChosenPoint(chosenPointState, pickupLocation.point)
                    setRevision(revisionState, revision(revisionState) + 1)
                    setSelectedPoint(selectedPointState, null)
                    setCoverageStatus(coverageState, null)
                    setCovered(coveredState, false)
                    setErrorMessage(errorState, null)
                },
                enabled = !isBusy(busyState),
                modifier = Modifier.fillMaxWidth().heightIn(min = CommerceTokens.minimumTapTargetDp.dp),
            ) { Text(pickupLocation.name) }
        }
    }
    // The map centre is the last branch chosen and may be null if none was picked.
    val mapLocation = chosenPoint(chosenPointState)
    DeliveryMap(
        center = mapLocation,
        modifier = Modifier.fillMaxWidth().height(300.dp),
        revision = revision(revisionState),
        selected = selectedPoint(selectedPointState),
        onPick = { onPointPicked(focusManager, busyState, selectedPointState, coverageState, coveredState, errorState, it) },
    )
    // The first matching case wins: no pin gives a prompt, then any error, then no status hides
    // the text, then a covered pin, else not covered. A pin with status set, no error and covered
    // false shows the no-coverage message.
    val coverageResult =
        when {
            selectedPoint(selectedPointState) == null -> "Toca el mapa para colocar el punto de entrega."
            errorMessage(errorState) != null -> errorMessage(errorState)
            coverageStatus(coverageState) == null -> null
            // The fee defaults to 0 when the checkout is null before money formats it.
            isCovered(coveredState) ->
                "Tu punto tiene cobertura · ${money(checkout(checkoutState)?.fee ?: 0L)}"
            else -> "Este punto no tiene cobertura. Mueve el pin o elige recogida en tienda."
        }
    // While coverage is being checked, the spinner replaces any result text.
    if (checking) {
        CommerceLoading(title = "Comprobando cobertura…", modifier = Modifier.fillMaxWidth())
    } else if (coverageResult != null) {
        Text(
            coverageResult,
            color =
                when {
                    // The colour order mirrors the text: covered uses primary and the plain prompt
                    // is neutral. An error or an uncovered point uses the error colour.
                    isCovered(coveredState) -> MaterialTheme.colorScheme.primary
                    errorMessage(errorState) == null && coverageStatus(coverageState) == null -> MaterialTheme.colorScheme.onSurfaceVariant
                    else -> MaterialTheme.colorScheme.error
                },
            style = MaterialTheme.typography.titleSmall,
            // El resultado de cobertura se anuncia a los lectores de pantalla.
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
    // This button clears the result and increments mapResetCount but keeps the selected point. It
    // works only when a pin exists and no request or coverage check is running.
    OutlinedButton(
        onClick = {
            focusManager.clearFocus()
            setCoverageStatus(coverageState, null)
            setCovered(coveredState, false)
            setErrorMessage(errorState, null)
            setMapResetCount(mapResetState, mapResetCount(mapResetState) + 1)
        },
        enabled = selectedPoint(selectedPointState) != null && !isBusy(busyState) && !checking,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Corregir punto en el mapa") }
    Text("La cobertura y el envío se calculan según tu dirección. La tienda confirmará la sede; el precio del envío se conserva.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Handles a tap on the map: it always drops text focus, then ignores the tap while busy. Otherwise
 * it stores the new pin and clears the old pin's result.
 */
private fun onPointPicked(
    focusManager: androidx.compose.ui.focus.FocusManager,
    busyState: MutableState<Boolean>,
    selectedPointState: MutableState<DeliveryPoint?>,
    coverageState: MutableState<String?>,
    coveredState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    pickedPoint: DeliveryPoint,
) {
    focusManager.clearFocus()
    if (isBusy(busyState)) return
    setSelectedPoint(selectedPointState, pickedPoint)
    setCoverageStatus(coverageState, null)
    setCovered(coveredState, false)
    setErrorMessage(errorState, null)
}

/*
 * Handles the choice of a delivery point and draws the recipient name and phone inputs. Neither
 * part keeps state of its own: the selection handler writes into MutableState holders owned by the
 * caller, and RecipientFields reports edits through callbacks. A shared busy flag blocks selection
 * and disables the fields.
 */
// Choosing a different point resets the pending point, the chosen flag and the note.
private fun onPointSelected(
    focusManager: FocusManager,
    isBusy: MutableState<Boolean>,
    selectedPoint: MutableState<DeliveryPoint?>,
    pendingPoint: MutableState<DeliveryPoint?>,
    isPointChosen: MutableState<Boolean>,
    pointNote: MutableState<String?>,
    point: DeliveryPoint,
) {
    // While busy, the tap is ignored before focus is cleared, so the keyboard stays as it was.
    if (isBusy.value) return
    focusManager.clearFocus()
    // Tapping the point already selected (compared with ==) still clears focus but keeps the
    // pending point, flag and note.
    if (selectedPoint.value == point) return
    selectedPoint.value = point
    pendingPoint.value = null
    isPointChosen.value = false
    pointNote.value = null
}

@Composable
internal fun RecipientFields(
    recipientName: String,
    recipientPhone: String,
    isBusy: Boolean,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("2. ¿Quién lo recibe?", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // Edits longer than 120 characters are never passed on, so the field keeps its previous
        // value. A pasted 130-character name is dropped whole, not trimmed.
        OutlinedTextField(
            value = recipientName,
            onValueChange = { if (it.length <= 120) onNameChange(it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBusy,
            label = { Text("Nombre de quien recibe") },
        )
        // The limit counts characters, not digits. The Phone keyboard only suggests a keypad, so
        // any input of up to 13 characters passes.
        OutlinedTextField(
            value = recipientPhone,
            onValueChange = { if (it.length <= 13) onPhoneChange(it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBusy,
            label = { Text("Teléfono") },
            supportingText = { Text("13 dígitos") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
    }
}

/*
 * Compose screens for delivery orders: a one-time confirmation after creation, a per-session
 * history list, and the card that renders each order. The history screen keeps its list, flags and
 * error in remembered state that both `load` and the UI read. `load` fetches through
 * `DeliveryClient.history`. It runs when the session key changes, on pull-to-refresh and on retry,
 * and a loading flag drops any call that overlaps one in progress.
 */
/**
 * Shows the receipt code, then the items
 * one per line, such as "2× Collar". Navigation is left to the two callbacks.
 */
@Composable
fun DeliveryCreatedScreen(receipt: DeliveryReceipt, onPublicReceipt: () -> Unit, onHistory: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Domicilio creado.", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text("Guarda tu código y el PIN. Esta confirmación no se vuelve a mostrar.")
        CommerceNotice(
            title = "Entrega por seguridad",
            message = "El repartidor ingresará el código y el PIN al recibir el pedido.",
            tone = CommerceTone.Info,
        )
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(receipt.id, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(receipt.items.joinToString("\n") { "${it.quantity}× ${it.name}" })
            }
        }
        CommerceActionButton("Abrir recibo público", onPublicReceipt, modifier = Modifier.fillMaxWidth())
        OutlinedButton(onClick = onHistory, modifier = Modifier.fillMaxWidth()) { Text("Ver mis domicilios") }
    }
}
@Composable
fun DeliveryHistoryScreen(client: DeliveryClient, session: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // `loaded` turns true only after a successful fetch, which separates an account with no orders
    // from data that never arrived.
    var orders by remember { mutableStateOf<List<DeliveryReceipt>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // A silent load hides the refresh indicator, keeps the current error and,
    // when it fails while orders are already shown, reports nothing.
    suspend fun load(silent: Boolean = false) {
        // Re-entrancy guard: a refresh or retry started during a fetch returns at once, so only
        // one history request runs at a time per screen instance.
        if (loading) return
        // A silent load sets `refreshing` to false, so the pull indicator stays hidden.
        loading = true; refreshing = !silent
        if (!silent) error = null
        try {
            orders = client.history()
            loaded = true
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Session errors, recognised by failure code or by message, clear the list so orders
            // tied to the old session are no longer shown.
            if (e is DeliveryFailure && e.code in setOf(
                    "CUSTOMER_SESSION_REQUIRED",
                    "CUSTOMER_SESSION_CHANGED",
                    "SESSION_EXPIRED",
                ) || e.message == "CUSTOMER_SESSION_CHANGED"
            ) orders = emptyList()
            // The `finally` block still resets both flags after this return. Because a session
            // error has already emptied `orders`, a silent load that hits one still sets the
            // error.
            if (silent && orders.isNotEmpty()) return
            error = deliveryError(e)
        } finally {
            loading = false
            refreshing = false
        }
    }

    // Keyed on `session`, so a new session cancels the running effect and starts a fresh,
    // non-silent load.
    LaunchedEffect(session) { load() }
    CommerceScaffold(
        topBar = {
            CommerceTopAppBar(
                title = { Text("Mis domicilios") },
                navigationIcon = { CommerceBackButton(onBack) },
            )
        },
    ) { padding ->
        OrderRefreshBox(
            refreshing = refreshing,
            onRefresh = { scope.launch { load() } },
            modifier = Modifier.padding(padding),
        ) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The spinner appears only before the first success. Later loads show through the
                // refresh indicator and leave the current list in place.
                if (loading && !loaded) CommerceLoading("Cargando domicilios…")
                error?.let {
                    CommerceNotice(
                        title = "No pudimos actualizar",
                        message = it,
                        error = true,
                    )
                    // Disabled while a load runs, which matches the guard inside `load`.
                    TextButton(onClick = { scope.launch { load() } }, enabled = !loading) { Text("Reintentar") }
                }
                // The empty-state text needs a completed load and no error, so it never appears
                // alongside the failure notice or before data arrives.
                if (loaded && error == null && orders.isEmpty()) Text("No hay domicilios para mostrar en esta cuenta.")
                orders.forEach { DeliveryOrderCard(it) }
            }
        }
    }
}
@Composable
fun DeliveryReceiptCard(order: DeliveryReceipt) {
    Card(shape = RoundedCornerShape(22.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(order.id, fontWeight = FontWeight.Bold)
            // The status label and the delivery label are joined with a middle dot, for example
            // "status · delivery".
            Text("${deliveryProgressMessage(order.status, order.location)} · ${order.address}")
            Text(order.items.joinToString(", ") { "${it.quantity}× ${it.name}" })
        }
    }
}
