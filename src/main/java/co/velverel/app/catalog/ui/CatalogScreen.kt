/*
 * Renders the catalog list and, when home is true, a trimmed home version of the same screen, all
 * from one CatalogUiState snapshot. User actions leave only through the callbacks; the one piece
 * of local state is whether the filter sheet is open. Items go into a single lazy grid in a fixed
 * order: header, search or spacer, categories, filter row, section title, then either product
 * cards or one state item, followed by the add message, the home shop button and the footer.
 * Full-width items span the whole line, and only product cards sit in grid cells.
 */
package co.velverel.app.catalog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import co.velverel.app.R
import co.velverel.app.catalog.model.CatalogProduct
import co.velverel.app.catalog.model.CatalogSelection
import co.velverel.app.catalog.model.ProductKind
import co.velverel.app.catalog.model.Species
import co.velverel.app.catalog.presentation.CatalogPhase
import co.velverel.app.catalog.presentation.CatalogUiState
import co.velverel.app.ui.design.BrandHeader
import co.velverel.app.ui.design.CommerceScaffold
import co.velverel.app.ui.design.CommerceTokens
import java.util.UUID

/**
 * Stateless apart from filtersOpen: the caller owns search draft, selection, paging and cart data
 * and recomposes with a new state. The home flag switches which grid items are emitted. onQuickAdd
 * stays null when quick add is not wanted, and addingId is passed unchanged to every card. The
 * notice slot, when given, is drawn above the heading.
 */
@Composable
fun CatalogScreen(
    state: CatalogUiState,
    onSearchDraftChange: (String) -> Unit,
    onSubmitSearch: () -> Unit,
    onSpecies: (Species) -> Unit,
    onKind: (ProductKind?) -> Unit,
    onClearFilters: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onProduct: (UUID) -> Unit = {},
    itemCount: Int = 0,
    onCart: () -> Unit = {},
    onPickupReceipt: () -> Unit = {},
    onAccount: () -> Unit = {},
    home: Boolean = false,
    onShop: () -> Unit = {},
    onQuickAdd: ((CatalogProduct) -> Unit)? = null,
    addingId: UUID? = null,
    addMessage: String? = null,
    notice: (@Composable () -> Unit)? = null,
    onApplyFilters: (CatalogSelection) -> Unit = {},
    onRetryFilters: () -> Unit = {},
) {
    // Kept with remember, so it lasts across recompositions but not across a configuration change
    // or removal from composition; the sheet then reopens closed.
    var filtersOpen by remember { mutableStateOf(false) }
    // The sheet is composed ahead of the scaffold while open. Apply calls onApplyFilters before
    // closing, so the caller receives the selection first. Dismiss closes without applying, and
    // retry is forwarded while the sheet stays open.
    if (filtersOpen) {
        CatalogFilterSheet(
            state = state,
            dismiss = { filtersOpen = false },
            apply = {
                onApplyFilters(it)
                filtersOpen = false
            },
            retry = onRetryFilters,
        )
    }
    // May be null when no software keyboard controller is available, which is why every use below
    // goes through a safe call.
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Keyed on all three values, so the lambda is rebuilt only when one of them changes. It
    // submits first and then hides the keyboard and clears focus, so the search runs even if
    // hiding does nothing.
    val submitAndDismiss = remember(onSubmitSearch, keyboard, focusManager) {
        {
            onSubmitSearch()
            keyboard?.hide()
            focusManager.clearFocus()
        }
    }
    // En la portada solo se muestran hasta 4 productos, preferentemente con imagen.
    val displayedProducts = if (home) {
        // Example: items A without an image and B to F with images gives B, C, D, E. If no item
        // has an image, the first four items of the full list are used instead, and an empty list
        // stays empty.
        state.items.filter { it.imageUrl != null }.ifEmpty { state.items }.take(4)
    } else {
        // Outside the home version every loaded item is shown, including pages added by load more.
        state.items
    }
    // Scaffold padding is applied before imePadding, so the grid fills the space left by the
    // header and shrinks above an open keyboard.
    CommerceScaffold(
        header = { BrandHeader(itemCount, onCart) },
    ) { padding ->
        BoxWithConstraints(Modifier
            .fillMaxSize()
            .padding(padding)
            .imePadding()) {
            // Example: a width of 320dp gives 1 column, 400dp at font scale 1.5 gives 1, and 400dp
            // at scale 1.0 gives 2. The same value later picks the layout of the section title.
            val columns = if (maxWidth < 340.dp || LocalDensity.current.fontScale > 1.3f) 1 else 2
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("catalog-list"),
                contentPadding = PaddingValues(start = 22.dp, end = 22.dp, top = 8.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each non-product item spans maxLineSpan, so it fills a whole row whether there
                // are one or two columns.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        notice?.invoke()
                        Text(
                            if (home) "Descubre su\npróximo favorito." else "Su mundo.",
                            style = MaterialTheme.typography.headlineLarge,
                            modifier = Modifier.semantics { heading() },
                        )
                        // The second heading line appears only outside the home version.
                        if (!home) {
                            Text(
                                "Todo en un lugar.",
                                style = MaterialTheme.typography.headlineLarge,
                                fontWeight = FontWeight.Normal,
                            )
                        }
                    }
                }

                // The home version swaps the search field, categories and filter row for a small
                // spacer.
                if (home) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Spacer(Modifier.height(4.dp))
                    }
                } else {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // A controlled field: it shows state.searchDraft and passes each edit to
                        // onSearchDraftChange. A search is submitted only by the keyboard search
                        // action through submitAndDismiss.
                        OutlinedTextField(
                            value = state.searchDraft,
                            onValueChange = onSearchDraftChange,
                            modifier = Modifier
                                .fillMaxWidth()
                                .semantics { contentDescription = "Buscar productos o marcas" }
                                .testTag("catalog-search"),
                            placeholder = { Text("Buscar productos o marcas") },
                            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                            singleLine = true,
                            trailingIcon = {
                                if (state.searchDraft.isNotEmpty()) {
                                    // Shown only while the draft is non-empty. It clears the draft
                                    // through the same change callback without submitting, and it
                                    // keeps a 48dp minimum touch target.
                                    IconButton(
                                        onClick = { onSearchDraftChange("") },
                                        modifier = Modifier.sizeIn(minWidth = CommerceTokens.minimumTapTargetDp.dp, minHeight = CommerceTokens.minimumTapTargetDp.dp),
                                    ) {
                                        ClearSearchIcon()
                                    }
                                }
                            },
                            shape = RoundedCornerShape(16.dp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { submitAndDismiss() }),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = MaterialTheme.colorScheme.surface,
                                unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                                unfocusedBorderColor = Color.Transparent,
                            ),
                        )
                    }

                    item(span = { GridItemSpan(maxLineSpan) }) {
                        CatalogCategories(selected = state.selectedKind, onSelect = onKind)
                    }

                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Hides the keyboard and clears focus before opening the sheet, so
                                // the field does not keep focus behind it.
                                OutlinedButton(
                                    onClick = {
                                        keyboard?.hide()
                                        focusManager.clearFocus()
                                        filtersOpen = true
                                    },
                                    modifier = Modifier
                                        .heightIn(min = CommerceTokens.minimumTapTargetDp.dp)
                                        .testTag("catalog-filters"),
                                ) {
                                    // Example: a selection count of 3 gives "Filtros (3)", and 0
                                    // gives plain "Filtros".
                                    Text(
                                        if (state.selection.count == 0) "Filtros"
                                        else "Filtros (${state.selection.count})",
                                    )
                                }
                                // Takes the leftover width, which pushes the clear button to the
                                // end of the row.
                                Spacer(Modifier.weight(1f))
                                // Shown when the draft has non-whitespace text or any filter is
                                // selected. A draft made only of spaces does not show it.
                                if (state.searchDraft.isNotBlank() || state.selection.count > 0) {
                                    TextButton(onClick = onClearFilters) {
                                        ClearFiltersLabel()
                                    }
                                }
                            }
                            // The selection summary line appears only while at least one filter is
                            // selected.
                            if (state.selection.count > 0) {
                                Text(
                                    catalogSelectionSummary(state),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    // Con una sola columna fuera de la portada, el título y el resumen se apilan.
                    if (home || columns != 1) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = if (home) "Para descubrir" else "Para consentirlo",
                                style = MaterialTheme.typography.titleLarge,
                                modifier = Modifier.weight(1f).semantics { heading() },
                            )
                            // The home version links to the full shop through onShop. Otherwise
                            // the summary appears only in the Content phase.
                            if (home) {
                                TextButton(onClick = onShop) { Text("Ver todo") }
                            } else if (state.phase == CatalogPhase.Content) {
                                // Counts loaded items, not a total. Example: 20 items with a
                                // non-null nextCursor gives "20 productos · hay más", and with a
                                // null cursor just "20 productos".
                                val summary = buildString {
                                    append("${state.items.size} productos")
                                    if (state.nextCursor != null) append(" · hay más")
                                }
                                Text(
                                    summary,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    } else {
                        // Stacked version for one column outside the home screen, with the same
                        // title and summary rules.
                        Column(
                            Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                text = "Para consentirlo",
                                style = MaterialTheme.typography.titleLarge,
                                modifier = Modifier.semantics { heading() },
                            )
                            // Built exactly like the Row branch so both layouts show the same
                            // text.
                            if (state.phase == CatalogPhase.Content) {
                                val summary = buildString {
                                    append("${state.items.size} productos")
                                    if (state.nextCursor != null) append(" · hay más")
                                }
                                Text(
                                    summary,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }

                // Product cards only exist in the Content phase. Any other phase is replaced by
                // one full-width state item.
                if (state.phase == CatalogPhase.Content) {
                    // Cards are keyed by product id, so each keeps its identity when more pages
                    // are appended. Ids must be unique within displayedProducts, because lazy grid
                    // keys must not repeat.
                    items(
                        count = displayedProducts.size,
                        key = { displayedProducts[it].id },
                    ) { index ->
                        CatalogGridItemContent(displayedProducts, onQuickAdd, addingId, onProduct)(this, index)
                    }
                    // The load-more row appears only outside the home version, whose product list
                    // is capped at four.
                    if (!home) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            LoadMoreContent(state, onLoadMore)
                        }
                    }
                } else {
                    // takeIf passes null on the home screen, so the state content gets no
                    // clear-filters action there. Elsewhere it receives onClearFilters.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        CatalogStateContent(
                            state.phase,
                            onRetry,
                            Modifier.fillMaxWidth(),
                            onClearFilters.takeIf { !home },
                        )
                    }
                }
                // Marked as a polite live region, so screen readers announce a changed message
                // without interrupting current speech.
                if (addMessage != null) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            addMessage,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        )
                    }
                }

                if (home) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Button(
                            onClick = onShop,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp),
                        ) {
                            ShopLabel()
                        }
                    }
                }
                // The footer is always the last grid item, in both versions.
                item(span = { GridItemSpan(maxLineSpan) }) { ShopFooter() }
            }
        }
    }
}

/**
 * Pairs an icon with the "Limpiar" text, 6dp apart and centred vertically, for the clear-filters
 * button.
 */
@Composable
private fun ClearFiltersLabel() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ClearIcon()
        Text("Limpiar")
    }
}

/**
 * The icon is drawn at 20dp in the theme background color, next to the text, inside the filled
 * home shop button.
 */
@Composable
private fun ShopLabel() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BrandMark(size = 20.dp, color = MaterialTheme.colorScheme.background)
        Text("Seguir comprando")
    }
}

@Composable
private fun ClearSearchIcon() {
    Icon(painterResource(R.drawable.ic_clear_search), contentDescription = "Borrar búsqueda")
}

@Composable
private fun ClearIcon() {
    Icon(painterResource(R.drawable.ic_clear_search), contentDescription = null, modifier = Modifier.size(18.dp))
}

/** The brand mark, tinted to sit on a filled button. */
@Composable
private fun BrandMark(size: Dp, color: Color) {
    Icon(painterResource(R.drawable.velverel_logo), contentDescription = null, modifier = Modifier.size(size), tint = color)
}

@Composable
private fun ShopFooter() {
    Text(
        "VelveRel",
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
        textAlign = TextAlign.Center,
    )
}
