/*
 * Pairs one list of catalog products with a nullable nextCursor string.
 */
package co.velverel.app.catalog.model

data class CatalogPage(
    val items: List<CatalogProduct>,
    val nextCursor: String?
)
