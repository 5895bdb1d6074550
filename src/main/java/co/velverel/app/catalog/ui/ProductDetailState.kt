/*
 * Sealed set of product detail states: only Content carries data, so a when over them can be
 * exhaustive without an else.
 */
package co.velverel.app.catalog.ui

import co.velverel.app.catalog.model.CatalogProductDetail

/** UI-side view of the product detail read. */
sealed interface ProductDetailState {
    data object Loading : ProductDetailState
    data class Content(val detail: CatalogProductDetail) : ProductDetailState
    data object Retired : ProductDetailState
    data object Offline : ProductDetailState
    data object Error : ProductDetailState
}
