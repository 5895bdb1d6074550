/*
 * Holds the whole catalog screen state in one immutable value, so each update is a copy with
 * changed fields. A fresh state starts in Loading with nothing selected, and pagination and
 * filter-option loading are tracked in their own fields, apart from the phase.
 */
package co.velverel.app.catalog.presentation

import co.velverel.app.catalog.model.CatalogFilterOptions
import co.velverel.app.catalog.model.CatalogProduct
import co.velverel.app.catalog.model.CatalogSelection
import co.velverel.app.catalog.model.ProductKind
import co.velverel.app.catalog.model.Species

/** Estado de la pantalla del catálogo. */
data class CatalogUiState(
    val phase: CatalogPhase = CatalogPhase.Loading,
    val items: List<CatalogProduct> = emptyList(),
    // Lo que el usuario está escribiendo en el buscador.
    val searchDraft: String = "",
    val selectedSpecies: Species? = null,
    val selectedKind: ProductKind? = null,
    val brandId: String? = null,
    val size: String? = null,
    val flavor: String? = null,
    val filterOptions: CatalogFilterOptions? = null,
    // Estado de carga de las opciones de filtro.
    val filtersLoading: Boolean = false,
    val filtersFailed: Boolean = false,
    val nextCursor: String? = null,
    val isLoadingMore: Boolean = false,
    val pageFailure: CatalogFailure? = null,
) {
    /**
     * Rebuilt on every read by passing the five filter fields positionally in species, kind,
     * brand, size, flavor order. Because it is not stored, a copy() that changes any filter always
     * yields a matching selection.
     */
    val selection: CatalogSelection
        get() = CatalogSelection(
            selectedSpecies,
            selectedKind,
            brandId,
            size,
            flavor,
        )
}
