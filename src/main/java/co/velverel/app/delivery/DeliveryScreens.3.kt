/*
 * Handles the choice of a delivery point and draws the recipient name and phone inputs. Neither
 * part keeps state of its own: the selection handler writes into MutableState holders owned by the
 * caller, and RecipientFields reports edits through callbacks. A shared busy flag blocks selection
 * and disables the fields.
 */
package co.velverel.app.delivery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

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
private fun RecipientFields(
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
