/*
 * Pickup request form state. The defaults give Laureles, a +57 phone prefix and a fresh random
 * idempotency key.
 */
package co.velverel.app.pickup

import java.util.UUID

data class PickupRequestDraft(
    val location: PickupLocation = PickupLocation.LAURELES,
    val fullName: String = "",
    val phone: String = "+57",
    val email: String = "",
    val idempotencyKey: String = UUID.randomUUID().toString()
)
