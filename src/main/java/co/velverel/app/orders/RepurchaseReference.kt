/*
 * Pairs a product UUID with a variant UUID, compared by value as a data class.
 */
package co.velverel.app.orders

import java.util.UUID

data class RepurchaseReference(
    val productId: UUID,
    val variantId: UUID,
)
