/*
 * Stock states, each paired with its wire string; fromWire returns null for unrecognized values.
 */
package co.velverel.app.catalog.model

enum class PublicAvailability(val wireValue: String) {
    AVAILABLE("disponible"),
    LOW_STOCK("pocas_unidades"),
    UNAVAILABLE("agotado");

    companion object {
        fun fromWire(value: String) = entries.firstOrNull { it.wireValue == value }
    }
}
