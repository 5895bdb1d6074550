package co.velverel.app.catalog.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import co.velverel.app.R
import co.velverel.app.catalog.model.ProductKind
import co.velverel.app.catalog.model.Species
import co.velverel.app.catalog.presentation.CatalogUiState
import co.velverel.app.ui.design.CommerceTokens

@Composable
fun CatalogCategories(selected: ProductKind?, onSelect: (ProductKind?) -> Unit) {
    // The map is rebuilt on every composition, and getValue throws for a kind with no entry, so
    // every ProductKind constant needs a drawable here.
    val icons = mapOf(ProductKind.FOOD to R.drawable.category_food, ProductKind.TOY to R.drawable.category_toy, ProductKind.MEDICINE to R.drawable.category_medicine, ProductKind.HYGIENE to R.drawable.category_hygiene, ProductKind.ACCESSORY to R.drawable.category_accessory, ProductKind.OTHER to R.drawable.category_other)
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        (listOf<ProductKind?>(null) + ProductKind.entries).forEach { kind ->
            val label = kind?.displayLabel ?: "Todos"
            // The clickable role and the selected semantics make each entry read as a radio
            // option. Tapping the kind that is already selected sends that same kind again rather
            // than null.
            Column(
                Modifier.widthIn(min = 60.dp)
                    .clickable(role = Role.RadioButton) { onSelect(kind) }
                    .semantics { this.selected = selected == kind }
                    .testTag("filter-${kind?.wireValue ?: "all"}"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(
                    Modifier.size(56.dp, 52.dp), shape = RoundedCornerShape(16.dp),
                    color = if (selected == kind) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // Only the "all" entry is a tinted icon, and its tint follows the same
                        // selection check so it stays visible on the primary fill. Kinds use
                        // untinted images padded 5dp inside the 56×52dp box.
                        if (kind == null)
                            Icon(painterResource(R.drawable.ic_shopping_bag), contentDescription = null,
                                tint = if (selected == null) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface)
                        else
                            Image(painterResource(icons.getValue(kind)), contentDescription = null, modifier = Modifier.fillMaxSize().padding(5.dp))
                    }
                }
                Text(label, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 4.dp))
            }
        }
    }
}

@Composable
fun CatalogSpeciesFilters(state: CatalogUiState, onSpecies: (Species?) -> Unit, onClear: () -> Unit) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Only dogs and cats are offered here, whatever other Species values exist.
        listOf(Species.DOG to "Perros", Species.CAT to "Gatos").forEach { (value, label) ->
            val isSelected = state.selectedSpecies == value
            FilterChip(
                selected = isSelected,
                onClick = { onSpecies(if (state.selectedSpecies == value) null else value) },
                label = { Text(label) },
                modifier = Modifier.heightIn(min = CommerceTokens.minimumTapTargetDp.dp).testTag("filter-${value.wireValue}"),
                shape = RoundedCornerShape(50),
            )
        }
        // Because of isNotBlank, a search draft of only spaces doesn't count as a filter, so it
        // alone won't show "Limpiar".
        val hasActiveFilters = state.searchDraft.isNotBlank() ||
            state.selectedSpecies != null || state.selectedKind != null
        if (hasActiveFilters) {
            TextButton(
                onClick = onClear,
                modifier = Modifier.heightIn(min = CommerceTokens.minimumTapTargetDp.dp).testTag("clear-filters")
            ) { Text("Limpiar") }
        }
    }
}
