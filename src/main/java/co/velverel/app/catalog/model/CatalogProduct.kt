/*
 * Summarizes one catalog product: its identity, kind, species, optional image and alt text, lowest
 * price as a Long alongside a price-range flag and variant count, and availability.
 */
package co.velverel.app.catalog.model

import java.net.URI
import java.util.UUID

data class CatalogProduct(
    val id: UUID,
    val name: String,
    val description: String?,
    val brandName: String?,
    val kind: ProductKind,
    val species: List<Species>,
    val imageUrl: URI?,
    val imageAltText: String?,
    val minimumPriceCop: Long,
    val hasPriceRange: Boolean,
    val variantCount: Int,
    val availability: PublicAvailability
)
