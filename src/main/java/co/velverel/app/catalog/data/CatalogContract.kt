/*
 * Holds the exact key sets that catalog JSON objects are expected to carry: the page envelope,
 * products, images, product details, variants and medicine data. It also holds one integer
 * ceiling.
 */
package co.velverel.app.catalog.data

internal object CatalogContract {
    val envelopeKeys = setOf("apiVersion", "data", "nextCursor")
    val productKeys = setOf(
        "id", "name", "description", "brandName", "kind", "species",
        "image", "minimumPriceCop", "hasPriceRange", "variantCount", "availability",
    )
    val imageKeys = setOf("storagePath", "altText")
    /**
     * A detail object carries every product key plus the variants and medicine keys.
     */
    val detailKeys = productKeys + setOf("variants", "medicine")
    val variantKeys = setOf(
        "id", "sku", "flavor", "sizeValue", "sizeUnit", "priceCop",
        "availability", "requiresPrescription",
    )
    val medicineKeys = setOf("icaRegistration", "saleCondition", "requiresPrescription")
    /**
     * This is 2^53 − 1, the largest integer that a JSON number held as a double represents
     * exactly.
     */
    const val maxSafeInteger = 9007199254740991L
}
