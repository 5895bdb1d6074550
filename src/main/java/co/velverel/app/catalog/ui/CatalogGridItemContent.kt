/*
 * Serves as the LazyGrid item-content function: the grid calls invoke with its item scope and an
 * index, and the product at that index is drawn as a ProductCard.
 */
package co.velverel.app.catalog.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import co.velverel.app.catalog.model.CatalogProduct
import java.util.UUID

/**
 * Content body for grid items: renders the product at the given index.
 * Quick add is only offered for products with a single variant.
 */
class CatalogGridItemContent(
    private val items: List<CatalogProduct>,
    private val onQuickAdd: ((CatalogProduct) -> Unit)?,
    private val addingId: UUID?,
    private val onProduct: (UUID) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or this list lookup throws.
        val product = items[index]
        ProductCard(
            product = product,
            onQuickAdd = if (product.variantCount == 1 && onQuickAdd != null) {
                { onQuickAdd(product) }
            } else {
                // The quick-add action is also null when onQuickAdd is null, so the card gets
                // none; for example, variantCount 3 always gives null here.
                null
            },
            isAdding = addingId == product.id,
            onClick = { onProduct(product.id) },
        )
    }
}
