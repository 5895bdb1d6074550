/*
 * Pet species paired with their wire strings; fromWire yields null on no match.
 */
package co.velverel.app.catalog.model

enum class Species(val wireValue: String) {
    DOG("dog"),
    CAT("cat"),
    BIRD("bird"),
    FISH("fish"),
    OTHER("other");

    companion object {
        fun fromWire(value: String) = entries.firstOrNull { it.wireValue == value }
    }
}
