/*
 * Draws the catalog's horizontally scrolling filter strip from a CatalogUiState snapshot. Species
 * chips and product-kind chips report the next selection through callbacks, and a clear button
 * appears once any filter or search text is active. The composable holds no state of its own. It
 * reads the current selections from state, so chips only redraw as selected after the caller
 * updates state in response to a callback. Species and kind are independent single-choice groups,
 * and either may be empty.
 */
package co.velverel.app.catalog.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import co.velverel.app.catalog.model.ProductKind
import co.velverel.app.catalog.model.Species
import co.velverel.app.catalog.presentation.CatalogUiState
import co.velverel.app.ui.design.CommerceTokens

/**
 * Each callback receives the wanted new value for its group, where null means no filter in that
 * group.
 */
@Composable
fun CatalogFilters(
    state: CatalogUiState,
    onSpecies: (Species?) -> Unit,
    onKind: (ProductKind?) -> Unit,
    onClear: () -> Unit,
) {
    // Scrolls horizontally so every chip stays reachable when the row is wider than the screen.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This spacer and the spacedBy gap inset the first chip from the start edge.
        Spacer(Modifier.width(8.dp))
        // Tapping a selected chip sends null to clear it. For example, with DOG selected, tapping
        // sends null. With CAT selected, it sends DOG, which replaces CAT.
        FilterChip(
            selected = state.selectedSpecies == Species.DOG,
            onClick = { onSpecies(if (state.selectedSpecies == Species.DOG) null else Species.DOG) },
            label = { Text("Perros") },
            modifier = Modifier
                .heightIn(min = CommerceTokens.minimumTapTargetDp.dp)
                .testTag("filter-dog"),
        )
        // Same toggle rule as the dog chip: null when CAT is already selected, otherwise CAT.
        FilterChip(
            selected = state.selectedSpecies == Species.CAT,
            onClick = { onSpecies(if (state.selectedSpecies == Species.CAT) null else Species.CAT) },
            label = { Text("Gatos") },
            modifier = Modifier
                .heightIn(min = CommerceTokens.minimumTapTargetDp.dp)
                .testTag("filter-cat"),
        )
        // Kind chips use the same toggle and report through onKind, leaving the species selection
        // untouched.
        FilterChip(
            selected = state.selectedKind == ProductKind.FOOD,
            onClick = { onKind(if (state.selectedKind == ProductKind.FOOD) null else ProductKind.FOOD) },
            label = { Text("Comida") },
            modifier = Modifier
                .heightIn(min = CommerceTokens.minimumTapTargetDp.dp)
                .testTag("filter-food"),
        )
        FilterChip(
            selected = state.selectedKind == ProductKind.TOY,
            onClick = { onKind(if (state.selectedKind == ProductKind.TOY) null else ProductKind.TOY) },
            label = { Text("Juguetes") },
            modifier = Modifier
                .heightIn(min = CommerceTokens.minimumTapTargetDp.dp)
                .testTag("filter-toy"),
        )
        // Search text made only of whitespace does not count as a filter, so it alone never shows
        // the clear button.
        val hasFilters = state.searchDraft.isNotBlank() ||
            state.selectedSpecies != null ||
            state.selectedKind != null
        if (hasFilters) {
            // The button and its clear-filters tag exist only while hasFilters is true, so a UI
            // test must set a filter or search text before it can find them.
            TextButton(
                onClick = onClear,
                modifier = Modifier
                    .heightIn(min = CommerceTokens.minimumTapTargetDp.dp)
                    .testTag("clear-filters"),
            ) { Text("Quitar filtros") }
        }
        // The trailing spacer insets the last item from the end edge when the row is scrolled
        // fully.
        Spacer(Modifier.width(8.dp))
    }
}
