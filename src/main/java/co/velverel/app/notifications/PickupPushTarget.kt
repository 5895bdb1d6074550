/*
 * Validates the data map of a pickup-ready push and turns it into an order id and event id pair,
 * rejecting anything malformed.
 */
package co.velverel.app.notifications

data class PickupPushTarget(val publicId: String, val eventId: String) {
    companion object {
        private val publicIdPattern = Regex("LP-[A-Z0-9]{8}")
        private val eventIdPattern = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

        fun parse(data: Map<String, String>): PickupPushTarget? {
            if (data["kind"] != "pickup_ready") return null
            val publicId = data["publicId"] ?: return null
            val eventId = data["eventId"] ?: return null
            // matches requires the whole string to fit, so "LP-AB12CD34" passes while
            // "lp-ab12cd34" or a longer string fails.
            if (!publicId.matches(publicIdPattern) || !eventId.matches(eventIdPattern)) return null
            return PickupPushTarget(data.getValue("publicId"), data.getValue("eventId"))
        }
    }
}
