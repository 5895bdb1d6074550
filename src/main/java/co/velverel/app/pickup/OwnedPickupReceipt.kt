/*
 * Pairs a receipt with its owner, generation and attempt key. toString hides all of them.
 */
package co.velverel.app.pickup

/** Recibo junto con su dueño lógico. */
class OwnedPickupReceipt(
    val ownerUserID: String?,
    val generation: Long,
    val attemptKey: String,
    val receipt: PickupReceipt,
) {
    override fun toString(): String = "OwnedPickupReceipt(redacted)"
}
