/*
 * Product categories, each paired with the string used on the wire.
 */
package co.velverel.app.catalog.model

enum class ProductKind(val wireValue: String) {
    FOOD("food"),
    TOY("toy"),
    MEDICINE("medicine"),
    HYGIENE("hygiene"),
    ACCESSORY("accessory"),
    OTHER("other");

    companion object {
        /**
         * Case-sensitive lookup; it returns null for any unknown string.
         */
        fun fromWire(value: String) = entries.firstOrNull { it.wireValue == value }
    }
}
