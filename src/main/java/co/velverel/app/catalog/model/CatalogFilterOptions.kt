/*
 * Groups brand, size and flavor filter choices, each list defaulting to empty.
 */
package co.velverel.app.catalog.model

data class CatalogFilterOptions(
    val brands: List<CatalogFilterOption> = emptyList(),
    val sizes: List<CatalogFilterOption> = emptyList(),
    val flavors: List<CatalogFilterOption> = emptyList()
)
