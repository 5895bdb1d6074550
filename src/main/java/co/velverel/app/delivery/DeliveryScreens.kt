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

// This file holds one section of the delivery screens: the read and write helpers for the
// delivery request screen's state, the loader that fills that state from the delivery client,
// and the composables for the address picker and the top bar. The members below belong to
// other sections and are called from here:
// fun setCheckout(state: MutableState<DeliveryCheckout?>, checkout: DeliveryCheckout?)
// fun setError(state: MutableState<String?>, value: String?)
// private fun setName(state: MutableState<String>, value: String)
// private fun setPhone(state: MutableState<String>, value: String)
// private fun setAddress(state: MutableState<String>, value: String)
// private fun setInstructions(state: MutableState<String>, value: String)
// private fun setDeliveryPoint(state: MutableState<DeliveryPoint>, point: DeliveryPoint)
// fun setPendingPoint(state: MutableState<DeliveryPoint?>, point: DeliveryPoint?)
// private fun setPromoCode(state: MutableState<String?>, value: String?)
// private fun setCenter(state: MutableState<DeliveryPoint?>, point: DeliveryPoint?)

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
        client.requestDelivery(getDeliveryPoint(deliveryPoint))
        // The pending point is cleared only after requestDelivery returns without throwing. On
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
        addressBook = client.addresses,
        onBack = { setMapOpen(mapOpen, false) },
        onChoose = { saved ->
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
