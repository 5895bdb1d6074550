/*
 * One purchasable variant of a product, with its price, availability and a derived display label.
 */
package co.velverel.app.catalog.model

import java.util.UUID

data class CatalogVariant(
    val id: UUID,
    val sku: String,
    val flavor: String?,
    val sizeValue: Double?,
    val sizeUnit: SizeUnit?,
    val priceCop: Long,
    val availability: PublicAvailability,
    val requiresPrescription: Boolean,
) {
    val presentation: String
        get() {
            val size = sizeValue?.let {
                // Whole sizes drop the decimal, so 2.0 prints "2" and 2.5 stays "2.5"; UNIT prints
                // "unidad", and trim removes the trailing space when the unit is null.
                val number = if (it % 1.0 == 0.0) it.toInt().toString() else it.toString()
                "$number ${if (sizeUnit == SizeUnit.UNIT) "unidad" else sizeUnit?.wireValue ?: ""}".trim()
            }
            // Flavor and size are joined with " · "; when both are missing, a fixed label is
            // returned.
            return listOfNotNull(flavor, size).joinToString(" · ").ifEmpty { "Presentación estándar" }
        }
}
