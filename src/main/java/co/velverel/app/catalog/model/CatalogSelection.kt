/*
 * Holds the optional catalog filters, where null means the filter is unset.
 */
package co.velverel.app.catalog.model

data class CatalogSelection(
    val species: Species? = null,
    val kind: ProductKind? = null,
    val brandId: String? = null,
    val size: String? = null,
    val flavor: String? = null,
) {
    /**
     * Counts the set filters, from 0 for an empty selection up to 5.
     */
    val count: Int get() = listOf(species, kind, brandId, size, flavor).count { it != null }
}
