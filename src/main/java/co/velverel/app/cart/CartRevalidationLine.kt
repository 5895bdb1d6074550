/*
 * One line of a revalidation answer; when exists is true, reconcile requires every nullable field
 * except issue and imageUrl.
 */
package co.velverel.app.cart

import co.velverel.app.catalog.model.PublicAvailability

data class CartRevalidationLine(
    val variantID: String,
    val exists: Boolean,
    val issue: CartLineIssue?,
    val productName: String?,
    val presentation: String?,
    val priceCop: Long?,
    val imageUrl: String?,
    val requiresPrescription: Boolean?,
    val availability: PublicAvailability?,
)
