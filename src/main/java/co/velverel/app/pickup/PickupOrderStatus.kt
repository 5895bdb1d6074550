/*
 * Maps pickup reservation states to wire strings and Spanish display labels, and marks collected,
 * cancelled and expired as terminal.
 */
package co.velverel.app.pickup

enum class PickupOrderStatus(
    val wireValue: String,
    val displayName: String,
    val isTerminal: Boolean = false
) {
    RESERVED("reserved", "Reserva confirmada"),
    PREPARING("preparing", "Estamos preparando tu pedido"),
    READY_FOR_PICKUP("ready_for_pickup", "Listo para recoger"),
    COLLECTED("collected", "Recogida completada", isTerminal = true),
    CANCELLED("cancelled", "Reserva cancelada", isTerminal = true),
    EXPIRED("expired", "Reserva vencida", isTerminal = true);

    companion object {
        /**
         * Returns null for an unknown wire string. Matching is exact and case-sensitive, so
         * "Reserved" gives null.
         */
        fun fromWire(value: String): PickupOrderStatus? = entries.firstOrNull { it.wireValue == value }
    }
}
