/*
 * Size units and their wire strings; unknown strings map to null.
 */
package co.velverel.app.catalog.model

enum class SizeUnit(val wireValue: String) {
    G("g"),
    KG("kg"),
    ML("ml"),
    L("l"),
    UNIT("unit");

    companion object {
        fun fromWire(value: String) = entries.firstOrNull { it.wireValue == value }
    }
}
