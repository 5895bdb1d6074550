/*
 * Pickup locations with wire and display names, where fromWire matches wire values exactly, so
 * "Itagui" returns null.
 */
package co.velverel.app.pickup

enum class PickupLocation(val wireValue: String, val displayName: String) {
    LAURELES(wireValue = "laureles", displayName = "Laureles"),
    ITAGUI(wireValue = "itagui", displayName = "Itagüí");

    companion object {
        fun fromWire(value: String): PickupLocation? = entries.firstOrNull { it.wireValue == value }
    }
}
