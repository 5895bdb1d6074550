/*
 * Holds a medicine's registration text, sale condition and prescription requirement.
 */
package co.velverel.app.catalog.model

data class CatalogMedicine(
    val icaRegistration: String,
    val saleCondition: String,
    val requiresPrescription: Boolean
)
