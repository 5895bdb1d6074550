/*
 * Renders the after-sales card for one order: existing exchange or return requests, and a draft
 * form for starting a new one. The list shows any locally held submitted request first, followed
 * by the order's own requests. An effect drops the local copy once the order's data includes its
 * id. The form keeps its draft (kind, quantities per item, reason) in composition state. Each edit
 * renews key and clears feedback. The send button opens a confirmation dialog, and that dialog
 * starts a coroutine which sets sending, sends the request with its key, calls refresh and then
 * clears sending.
 */
package co.velverel.app.orders

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import co.velverel.app.ui.design.CommerceOrderItem
import co.velverel.app.ui.design.CommerceCard
import co.velverel.app.ui.design.CommerceLabeledText
import co.velverel.app.ui.design.CommerceNotice
import co.velverel.app.ui.design.CommerceSupportingText
import co.velverel.app.ui.design.CommerceTokens

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AfterSalesCard(order: MyOrder, client: MyOrdersClient?, refresh: () -> Unit) {
    // The coroutine scope is tied to this composable, so the coroutine started from the dialog is
    // cancelled if the card leaves composition.
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // create, kind, reason and key use saved instance state and survive activity recreation. kind
    // starts as "exchange", and key starts as a random UUID string.
    var create by rememberSaveable { mutableStateOf(false) }; var kind by rememberSaveable { mutableStateOf("exchange") }
    var reason by rememberSaveable { mutableStateOf("") }; var key by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    // quantities, sending, confirm, feedback and submitted are only remembered, not saved. After
    // recreation the item selection is empty and no dialog is open, even though the reason text is
    // still there.
    val quantities = remember { mutableStateMapOf<String, Int>() }; var sending by remember { mutableStateOf(false) }; var confirm by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf<String?>(null) }
    var submitted by remember { mutableStateOf<AfterSalesRequest?>(null) }

    // Forget the locally submitted request once the order already lists it
    LaunchedEffect(order.afterSales) {
        // A null submitted gives a null id, which no listed request id matches, so nothing
        // changes. The effect runs again each time the afterSales list changes.
        if (submitted?.id in order.afterSales.map(AfterSalesRequest::id)) {
            submitted = null
        }
    }

    // If submitted has id "a" and afterSales holds requests "a" and "b", this yields the submitted
    // copy followed by "b", so "a" is never shown twice. The effect above then clears submitted
    // and "a" comes from the order alone.
    val visible = listOfNotNull(submitted) + order.afterSales.filterNot { it.id == submitted?.id }
    // While a local submitted request is held, the form stays hidden even if the order would still
    // allow a new request.
    val canCreate = order.canRequestAfterSales && submitted == null
    // The whole card is skipped when there is nothing to list and no request may be created.
    if (canCreate || visible.isNotEmpty()) {
        CommerceCard {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Marked as a heading in semantics so accessibility services can navigate to the
                // section.
                Text(
                    "Cambios y devoluciones",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.semantics { heading() }
                )
                visible.forEach { request ->
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = MaterialTheme.colorScheme.background,
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                    ) {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // Any kind other than "exchange" is labelled as a return.
                            Text(
                                if (request.kind == "exchange") "Cambio" else "Devolución",
                                style = MaterialTheme.typography.titleMedium
                            )
                            Surface(
                                shape = RoundedCornerShape(10.dp),
                                color = MaterialTheme.colorScheme.secondaryContainer
                            ) {
                                Text(
                                    request.title,
                                    modifier = Modifier.padding(
                                        horizontal = 12.dp,
                                        vertical = 8.dp
                                    ),
                                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                                    style = MaterialTheme.typography.labelLarge
                                )
                            }
                            // Item lines come from the request itself. Only the image path is
                            // looked up in the order's items by matching id. With no match the
                            // image call gets a null path, and with no client no image is passed
                            // at all.
                            request.items.forEach { orderedItem ->
                                CommerceOrderItem(
                                    orderedItem.name,
                                    orderedItem.presentation,
                                    orderedItem.quantity,
                                    client?.image(
                                        order.items
                                            .firstOrNull { item -> item.id == orderedItem.id }
                                            ?.imagePath
                                    )
                                )
                            }
                            HorizontalDivider()
                            // The customer's reason is always shown. The store's reply appears
                            // only when response is non-null.
                            CommerceLabeledText("Tu motivo", request.reason)
                            request.response?.let {
                                CommerceLabeledText("Respuesta de la tienda", it)
                            }
                            // The review note appears only for the exact status "pending". Other
                            // statuses show no extra text.
                            if (request.status == "pending") {
                                CommerceSupportingText(
                                    "La tienda revisará tu caso y responderá aquí."
                                )
                            }
                        }
                    }
                }
                // The draft form and its opening button exist only while canCreate holds.
                if (canCreate) {
                    if (create) {
                        Text("Tipo de solicitud", style = MaterialTheme.typography.titleSmall)
                        Row {
                            // Picking a kind also renews key and clears feedback, like every other
                            // edit to the draft. Both chips are disabled while a request is being
                            // sent.
                            FilterChip(
                                kind == "exchange",
                                { kind = "exchange"; key = UUID.randomUUID().toString(); feedback = null },
                                label = { Text("Cambio") },
                                enabled = !sending
                            )
                            Spacer(Modifier.width(12.dp))
                            FilterChip(
                                kind == "return",
                                { kind = "return"; key = UUID.randomUUID().toString(); feedback = null },
                                label = { Text("Devolución") },
                                enabled = !sending
                            )
                        }
                        Text("Selecciona los productos y cantidades", style = MaterialTheme.typography.titleSmall)
                        // Items without an entry in quantities count as 0, and any count above 0
                        // marks the item as selected. The selected item's border switches to the
                        // primary colour.
                        order.items.forEach { item ->
                            val quantity = quantities[item.id] ?: 0
                            val selected = quantity > 0
                            Surface(
                                shape = RoundedCornerShape(16.dp),
                                color = MaterialTheme.colorScheme.surface,
                                border = BorderStroke(
                                    1.dp,
                                    if (selected) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.outlineVariant
                                )
                            ) {
                                Column(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(16.dp),
                                    verticalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    // Passing null for the quantity leaves the ordered count out
                                    // of this line, because the count is chosen below.
                                    CommerceOrderItem(
                                        item.name,
                                        item.presentation,
                                        null,
                                        client?.image(item.imagePath)
                                    )
                                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                                    FlowRow(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        // The whole row is the toggle target, with a 48dp minimum
                                        // height for touch. Checking stores quantity 1 and
                                        // unchecking stores 0. The entry is kept at 0 rather than
                                        // removed, which is why the send button tests for any
                                        // value above 0.
                                        Row(
                                            Modifier
                                                .heightIn(min = CommerceTokens.minimumTapTargetDp.dp)
                                                .toggleable(
                                                    selected,
                                                    !sending,
                                                    Role.Checkbox
                                                ) { checked ->
                                                    quantities[item.id] = if (checked) 1 else 0
                                                    key = UUID.randomUUID().toString()
                                                    feedback = null
                                                },
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // The checkbox has no click handler of its own, so
                                            // clicks go to the toggleable row and are not handled
                                            // twice.
                                            Checkbox(
                                                selected,
                                                null,
                                                enabled = !sending
                                            )
                                            Text(
                                                if (selected) "Seleccionado" else "Seleccionar",
                                                modifier = Modifier.padding(
                                                    start = 8.dp,
                                                    end = 12.dp
                                                ),
                                                style = MaterialTheme.typography.labelLarge
                                            )
                                        }
                                        if (selected) {
                                            // With only one unit ordered there is nothing to
                                            // choose, so the count is shown as plain text instead
                                            // of a menu.
                                            if (item.quantity == 1) {
                                                Box(
                                                    Modifier.heightIn(min = CommerceTokens.minimumTapTargetDp.dp),
                                                    contentAlignment = Alignment.CenterStart
                                                ) {
                                                    Text(
                                                        "Cantidad: 1",
                                                        style = MaterialTheme.typography.bodyMedium
                                                    )
                                                }
                                            } else {
                                                // The menu's open state belongs to this item's
                                                // composition slot. It is discarded when the item is
                                                // deselected and starts closed when the item is
                                                // selected again.
                                                var expanded by remember { mutableStateOf(false) }
                                                Box {
                                                    OutlinedButton(
                                                        onClick = { expanded = true },
                                                        modifier = Modifier.heightIn(min = CommerceTokens.minimumTapTargetDp.dp),
                                                        enabled = !sending
                                                    ) {
                                                        Text("Cantidad: $quantity")
                                                        Spacer(Modifier.width(8.dp))
                                                        ExposedDropdownMenuDefaults.TrailingIcon(expanded)
                                                    }
                                                    // The menu offers 1 through the ordered quantity.
                                                    // For an item ordered 3 times the options are 1, 2
                                                    // and 3. Choosing one stores it, renews key, clears
                                                    // feedback and closes the menu. If the ordered
                                                    // quantity is below 1, the range is empty and the
                                                    // menu has no entries.
                                                    DropdownMenu(
                                                        expanded,
                                                        { expanded = false }
                                                    ) {
                                                        (1..item.quantity).forEach { next ->
                                                            DropdownMenuItem(
                                                                text = { Text("$next") },
                                                                onClick = {
                                                                    quantities[item.id] = next
                                                                    key = UUID.randomUUID().toString()
                                                                    feedback = null
                                                                    expanded = false
                                                                }
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The limit counts code points, not UTF-16 units, so "🐶" (length 2) counts
                        // as one character. An edit that would pass 500 is rejected whole. A paste
                        // that pushes the total to 520 leaves the text unchanged instead of
                        // cutting it to 500.
                        OutlinedTextField(
                            reason,
                            { if (it.codePointCount(0, it.length) <= 500) { reason = it; key = UUID.randomUUID().toString(); feedback = null } },
                            Modifier.fillMaxWidth(),
                            enabled = !sending,
                            label = { Text("Motivo") },
                            placeholder = { Text("Describe lo que ocurrió") },
                            supportingText = { Text("${reason.codePointCount(0, reason.length)}/500 caracteres") },
                            maxLines = 6,
                            minLines = 3
                        )
                        CommerceSupportingText(
                            "La tienda revisará tu caso. Enviar no garantiza aprobación ni genera un reembolso automático."
                        )
                        // Any feedback text is shown as a notice above the buttons. Every edit
                        // clears it.
                        feedback?.let { CommerceNotice("Cambios y devoluciones", it, true) }
                        // Enabled only when not sending, the reason has non-whitespace text, and
                        // at least one item has a quantity above 0. Clearing focus hides the
                        // keyboard before the confirmation dialog opens.
                        Button(
                            { focus.clearFocus(); confirm = true },
                            Modifier.fillMaxWidth(),
                            !sending && reason.isNotBlank() && quantities.values.any { it > 0 }
                        ) { Text(if (sending) "Enviando…" else "Enviar solicitud") }
                        // Cancel only hides the form. kind, reason and quantities keep their
                        // values, so reopening the form shows the same draft.
                        OutlinedButton(
                            { focus.clearFocus(); create = false },
                            enabled = !sending
                        ) { Text("Cancelar") }
                    } else {
                        // This is the collapsed state: one button that reveals the draft form.
                        OutlinedButton(
                            onClick = { create = true },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Solicitar cambio o devolución")
                        }
                    }
                }
            }
        }
    }
    // The dialog is composed outside the card's condition and depends only on confirm. Tapping
    // outside it or pressing back closes it through the dismiss callback.
    if (confirm) AlertDialog(
        { confirm = false },
        confirmButton = {
            TextButton({
                // The dialog closes and sending turns on before the coroutine starts. Every form
                // control stays disabled until the coroutine sets sending back to false.
                confirm = false; sending = true
                scope.launch {
                    // Feedback is cleared only while no local submitted request is held. After
                    // that, refresh runs and sending is reset in the same coroutine.
                    if (submitted == null) feedback = null
                    // The same key goes with every retry of this draft, so a repeat is not a new
                    // request.
                    try {
                        submitted = checkNotNull(client).requestAfterSales(order.publicId, key, kind, reason, quantities.filterValues { it > 0 }.toList())
                        create = false
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        feedback = "No pudimos confirmar el envío. Conservamos tu solicitud; reintenta para consultar el resultado sin duplicarla."
                    }
                    refresh()
                    sending = false
                }
            }) { Text("Confirmar") }
        },
        dismissButton = { TextButton({ confirm = false }) { Text("Cancelar") } },
        title = { Text("Confirmar solicitud") },
        text = { Text("Revisaremos el caso. Tu dirección no se compartirá con la tienda.") }
    )
}
