/*
 * Collects optional search and filter criteria plus paging fields; every field defaults to null
 * except limit, which defaults to 24.
 */
package co.velverel.app.catalog.model

data class CatalogQuery(
    val search: String? = null,
    val species: Species? = null,
    val kind: ProductKind? = null,
    val limit: Int = 24,
    val cursor: String? = null,
    val brandId: String? = null,
    val size: String? = null,
    val flavor: String? = null
)
