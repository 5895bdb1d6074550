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
