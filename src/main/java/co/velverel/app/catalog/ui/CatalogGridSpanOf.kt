/*
 * Adapts an item-based span function to the index-based span callback of a LazyGrid by reading the
 * item from items.
 */
package co.velverel.app.catalog.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Wrapper that forwards the per-index span lookup to [span] with the
 * item taken from the enclosing [items] list.
 */
class CatalogGridSpanOf(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Passes the grid's span scope through unchanged so span can use values such as maxLineSpan;
     * an index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
