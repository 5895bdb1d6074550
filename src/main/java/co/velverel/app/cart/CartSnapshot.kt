/*
 * Serializable copy of a cart line's product details and price, stamped with its validation time.
 */
package co.velverel.app.cart

import kotlinx.serialization.Serializable

@Serializable
data class CartSnapshot(
    val productName: String,
    val presentation: String,
    val priceCop: Long,
    val imageUrl: String?,
    val requiresPrescription: Boolean,
    val validatedAtEpochMs: Long
)
