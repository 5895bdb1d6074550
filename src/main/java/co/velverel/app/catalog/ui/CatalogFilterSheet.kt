/*
 * Builds the catalog filter bottom sheet and a one-line summary of the active filters.
 * CatalogFilterSheet copies state.selection into a local draft, and each FilterChoice dropdown
 * replaces one field of that draft. Only the apply button passes the draft on; dismissing the
 * sheet drops it. Species and kind options come from their enums, with labels taken from the fixed
 * lists by position. Brand, size and flavor options come from state.filterOptions and stay
 * disabled while it is null.
 */
package co.velverel.app.catalog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import co.velverel.app.catalog.model.CatalogFilterOption
import co.velverel.app.catalog.model.CatalogSelection
import co.velverel.app.catalog.model.ProductKind
import co.velverel.app.catalog.model.Species
import co.velverel.app.catalog.presentation.CatalogUiState
import co.velverel.app.ui.design.CommerceTokens

// Labels are indexed by enum ordinal, so they follow the declaration order of the enums.
private val speciesLabels = listOf("Perros", "Gatos", "Aves", "Peces", "Otras mascotas")
/**
 * Each list needs at least as many entries as its enum, because an ordinal past the end throws
 * IndexOutOfBoundsException.
 */
private val kindLabels = listOf("Alimentos", "Juguetes", "Medicamentos", "Higiene", "Accesorios", "Otros")

/**
 * Builds each part only when its filter is set. Brand, size and flavor labels are looked up in
 * filterOptions, and a generic label is used when the options are not loaded or the value is not
 * listed. For example, species CAT-equivalent second entry with an unlisted brandId gives "Gatos ·
 * Marca seleccionada".
 */
fun catalogSelectionSummary(state: CatalogUiState): String {
    val species = state.selectedSpecies?.let { speciesLabels[it.ordinal] }
    val kind = state.selectedKind?.let { kindLabels[it.ordinal] }
    val brand = state.brandId?.let { id ->
        state.filterOptions?.brands?.firstOrNull { it.value == id }?.label ?: "Marca seleccionada"
    }
    val size = state.size?.let { value ->
        state.filterOptions?.sizes?.firstOrNull { it.value == value }?.label ?: "Presentación seleccionada"
    }
    val flavor = state.flavor?.let { value ->
        state.filterOptions?.flavors?.firstOrNull { it.value == value }?.label ?: "Sabor seleccionado"
    }
    // listOfNotNull skips unset filters, so the order is always species, kind, brand, size,
    // flavor. An empty string comes back when nothing is selected.
    return listOfNotNull(species, kind, brand, size, flavor).joinToString(" · ")
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogFilterSheet(
    state: CatalogUiState,
    dismiss: () -> Unit,
    apply: (CatalogSelection) -> Unit,
    retry: () -> Unit,
) {
    // Edits stay local to the sheet until they are applied.
    var draft by remember { mutableStateOf(state.selection) }
    // skipPartiallyExpanded opens the sheet fully. The draft's remember has no key, so a later
    // change to state.selection does not reset it while the sheet stays composed.
    ModalBottomSheet(onDismissRequest = dismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // The column scrolls vertically so that every dropdown and button stays reachable on short
        // screens.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Text("Filtros", Modifier.weight(1f).semantics { heading() }, style = MaterialTheme.typography.headlineSmall)
                TextButton(onClick = dismiss) { Text("Cerrar", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
            // FilterChoice works with wire strings, so the chosen string is turned back into the
            // enum here. Null, from "Cualquiera", clears the field.
            FilterChoice("Mascota", draft.species?.wireValue, speciesOptions(), onSelect = { wire ->
                draft = draft.copy(species = wire?.let { Species.fromWire(it) })
            })
            FilterChoice("Tipo", draft.kind?.wireValue, kindOptions(), onSelect = { wire ->
                draft = draft.copy(kind = wire?.let { ProductKind.fromWire(it) })
            })
            // A polite live region lets screen readers announce the loading text without
            // interrupting.
            if (state.filtersLoading) Text(
                "Cargando filtros…",
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            // The retry button only appears after a failed load and calls retry without touching
            // the draft.
            if (state.filtersFailed) {
                Text("No pudimos cargar los filtros. Revisa tu conexión e inténtalo de nuevo.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = retry) { Text("Reintentar filtros", maxLines = 2, overflow = TextOverflow.Ellipsis) }
            }
            val options = state.filterOptions
            // These stay disabled until options arrive, but any draft value is kept. FilterChoice
            // shows it as "Selección anterior" when it is not among the options.
            FilterChoice("Marca", draft.brandId, options?.brands.orEmpty(), options != null) { draft = draft.copy(brandId = it) }
            FilterChoice("Presentación", draft.size, options?.sizes.orEmpty(), options != null) { draft = draft.copy(size = it) }
            FilterChoice("Sabor", draft.flavor, options?.flavors.orEmpty(), options != null) { draft = draft.copy(flavor = it) }
            // Only the local draft is reset, and nothing reaches the caller until apply is
            // pressed.
            TextButton(onClick = { draft = CatalogSelection() }, modifier = Modifier.fillMaxWidth()) {
                Text("Limpiar filtros")
            }
            // The sheet does not call dismiss itself after applying.
            Button(
                onClick = { apply(draft) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("apply-catalog-filters"),
            ) {
                Text("Aplicar filtros")
            }
        }
    }
}

/**
 * The index in Species.entries equals the ordinal, so it picks the same label that
 * catalogSelectionSummary uses.
 */
private fun speciesOptions() = Species.entries.mapIndexed { index, species ->
    CatalogFilterOption(species.wireValue, speciesLabels[index])
}

private fun kindOptions() = ProductKind.entries.mapIndexed { index, kind ->
    CatalogFilterOption(kind.wireValue, kindLabels[index])
}

@Composable
private fun FilterChoice(
    label: String,
    selectedValue: String?,
    options: List<CatalogFilterOption>,
    enabled: Boolean = true,
    onSelect: (String?) -> Unit,
) {
    // Each dropdown keeps its own open state, so opening one does not affect the others.
    var expanded by remember { mutableStateOf(false) }
    // A value that is no longer among the options is still shown as selected.
    val selectedLabel = options.firstOrNull { it.value == selectedValue }?.label
        ?: if (selectedValue == null) "Cualquiera" else "Selección anterior"
    Column(horizontalAlignment = Alignment.Start) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Box {
            OutlinedButton(
                onClick = { expanded = true },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth().heightIn(min = CommerceTokens.minimumTapTargetDp.dp).semantics {
                    contentDescription = label
                    stateDescription = selectedLabel
                },
            ) {
                Text(selectedLabel, Modifier.weight(1f))
                // The arrow glyph is decorative, so its semantics are cleared.
                Text("⌄", Modifier.clearAndSetSemantics {})
            }
            // A maximum height of 320 dp lets long option lists scroll inside the menu.
            DropdownMenu(expanded, { expanded = false }, Modifier.heightIn(max = 320.dp)) {
                // This item is always first and passes null to clear the filter.
                DropdownMenuItem(text = { Text("Cualquiera") }, onClick = {
                    onSelect(null); expanded = false
                })
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label) },
                        onClick = { onSelect(option.value); expanded = false },
                        modifier = Modifier.semantics { selected = selectedValue == option.value },
                    )
                }
            }
        }
        // Shows only when options have loaded but the list is empty. A disabled field with no
        // options shows nothing extra.
        if (enabled && options.isEmpty()) {
            Text("No hay opciones publicadas.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
