/*
 * One cart row, pairing a variant ID with its quantity and stored snapshot.
 */
package co.velverel.app.cart

import kotlinx.serialization.Serializable

@Serializable
data class CartLine(
    val variantID: String,
    val quantity: Int,
    val snapshot: CartSnapshot
)
