/*
 * Holds the local cart as an immutable, serializable snapshot in which every change returns a new
 * copy with updatedAtEpochMs set to the caller's now. Lines are keyed by variantID, so each
 * variant appears at most once. compatible() checks a snapshot before it is used.
 */
package co.velverel.app.cart

import java.util.UUID
import kotlinx.serialization.Serializable

/** Versioned, immutable local cart snapshot. */
@Serializable
data class CartDocument(
    val schemaVersion: Int,
    val cartID: String,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val lines: List<CartLine>
) {
    /**
     * A snapshot fails this check if it has another schema version, a blank ID, more than 100
     * lines, or any line whose quantity is below 1 or whose price is negative.
     */
    fun compatible(): Boolean =
        schemaVersion == SCHEMA_VERSION &&
            cartID.isNotBlank() &&
            lines.size <= MAX_LINES &&
            lines.all { it.quantity > 0 && it.snapshot.priceCop >= 0 }

    fun adding(snapshot: CartAddSnapshot, now: Long): CartDocument {
        require(snapshot.priceCop >= 0)
        // If the variant is already in the cart, its quantity goes up by one instead of adding a
        // new line, and the snapshot stored on the first add is kept.
        val index = lines.indexOfFirst { it.variantID == snapshot.variantID }
        val updated = if (index >= 0) {
            lines.mapIndexed { i, line ->
                if (i == index) line.copy(quantity = line.quantity + 1) else line
            }
        } else {
            // The line cap applies only when a new line is appended; with 100 lines this throws
            // IllegalArgumentException.
            require(lines.size < MAX_LINES)
            lines + CartLine(snapshot.variantID, 1, snapshot.stored(now))
        }
        return copy(updatedAtEpochMs = now, lines = updated)
    }

    /**
     * If no line has the ID, the lines stay the same but the timestamp still changes.
     */
    fun incrementing(id: String, now: Long): CartDocument = copy(
        updatedAtEpochMs = now,
        lines = lines.map { if (it.variantID == id) it.copy(quantity = it.quantity + 1) else it }
    )

    /**
     * A quantity of 1 stays at 1, so removing is the only way to drop a line.
     */
    fun decrementing(id: String, now: Long): CartDocument = copy(
        updatedAtEpochMs = now,
        lines = lines.map { line ->
            if (line.variantID == id && line.quantity > 1) line.copy(quantity = line.quantity - 1) else line
        }
    )

    fun removing(id: String, now: Long): CartDocument = copy(
        updatedAtEpochMs = now,
        lines = lines.filterNot { it.variantID == id }
    )

    companion object {
        const val SCHEMA_VERSION = 1
        const val MAX_LINES = 100
        // Each call makes a new random ID and sets the created and updated times to the same
        // value.
        fun empty(now: Long): CartDocument = CartDocument(
            schemaVersion = SCHEMA_VERSION,
            cartID = UUID.randomUUID().toString(),
            createdAtEpochMs = now,
            updatedAtEpochMs = now,
            lines = emptyList()
        )
    }
}
