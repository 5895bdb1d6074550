/*
 * Builds the delivery-request card of the checkout screen and sends the chosen drop-off point to a
 * DeliveryClient. All screen state lives in MutableState holders passed in from the caller and is
 * read and written through small getter and setter helpers. Address edits, branch buttons and map
 * taps all clear the pin's coverage result and error, so a stale verdict is never shown for a new
 * point. launchDeliverySubmit runs submitDeliveryRequest in the screen's coroutine scope, which
 * sets the busy flag that disables the inputs until the request ends.
 */
package co.velverel.app.delivery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.velverel.app.ui.design.CommerceLoading
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lanza el pedido de envío en la corrutina de la pantalla.
private fun launchDeliverySubmit(
    scope: CoroutineScope,
    onSubmitted: (String) -> Unit,
    client: DeliveryClient,
    addressState: MutableState<String>,
    notesState: MutableState<String>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    selectedPointState: MutableState<DeliveryPoint?>,
) {
    // The launched job is not kept, so the busy flag set inside submitDeliveryRequest is what
    // locks the inputs while the request runs.
    scope.launch {
        submitDeliveryRequest(
            onSubmitted = onSubmitted,
            client = client,
            addressState = addressState,
            notesState = notesState,
            busyState = busyState,
            errorState = errorState,
            selectedPointState = selectedPointState,
        )
    }
}

// Contenido de la tarjeta de entrega: dirección, nota, sedes, mapa y estado de cobertura.
@Composable
private fun ColumnScope.DeliveryRequestContent(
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
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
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
        CommerceLoading(message = "Comprobando cobertura…", modifier = Modifier.fillMaxWidth())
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

/**
 * Sends only the selected point and the notes, since the address text is not passed to the client.
 */
private suspend fun submitDeliveryRequest(
    onSubmitted: (String) -> Unit,
    client: DeliveryClient,
    addressState: MutableState<String>,
    notesState: MutableState<String>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    selectedPointState: MutableState<DeliveryPoint?>,
) {
    // With no pin set this returns before busy is raised, so nothing is sent.
    val selected = selectedPoint(selectedPointState) ?: return
    setBusy(busyState, true)
    runCatching {
        client.requestDelivery(selected, notes(notesState))
    }.onSuccess {
        // On success the pin, address and notes are cleared before the delivery code is handed to
        // onSubmitted.
        setSelectedPoint(selectedPointState, null)
        setAddressText(addressState, "")
        setNotes(notesState, "")
        onSubmitted(it.deliveryCode)
    }.onFailure { setErrorMessage(errorState, it.message ?: "No fue posible pedir el envío.") }
    // Busy is cleared after both success and failure, which enables the inputs again.
    setBusy(busyState, false)
}
