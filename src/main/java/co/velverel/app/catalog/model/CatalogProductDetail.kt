/*
 * Combines a product summary with its variants and optional medicine data.
 */
package co.velverel.app.catalog.model

data class CatalogProductDetail(
    val product: CatalogProduct,
    val variants: List<CatalogVariant>,
    val medicine: CatalogMedicine?
)
