/*
 * Turns a push notification's data map into a delivery target. It returns null unless the kind is
 * one of six known events and every identifier has the expected shape. The kind also sets the
 * test, delivered and paymentKind fields.
 */
package co.velverel.app.delivery

data class DeliveryPushTarget(
    val publicId: String,
    val eventId: String,
    val owner: String,
    val test: Boolean = false,
    val delivered: Boolean = false,
    val paymentKind: String? = null,
) {
    companion object {
        fun parse(data: Map<String, String>): DeliveryPushTarget? {
            val kind = data["kind"]
            // A missing kind is null, which is not in the set, so it is rejected here.
            if (
                kind !in setOf(
                    "order_cancellation_updated",
                    "delivery_in_transit",
                    "delivery_delivered",
                    "delivery_test",
                    "delivery_payment_ready",
                    "delivery_payment_updated",
                )
            ) {
                return null
            }
            // All three keys are required, and customerUserId becomes owner.
            val publicId = data["publicId"] ?: return null
            val eventId = data["eventId"] ?: return null
            val owner = data["customerUserId"] ?: return null
            val uuid = Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
            // Only cancellation updates accept an LP- id such as LP-AB12CD34; every kind needs LD-
            // plus 32 uppercase hex digits, since matches checks the whole string.
            val identifierPattern =
                if (kind == "order_cancellation_updated") "LP-[A-Z0-9]{8}|LD-[A-F0-9]{32}"
                else "LD-[A-F0-9]{32}"
            if (
                !Regex(identifierPattern).matches(publicId) ||
                !uuid.matches(eventId) ||
                !uuid.matches(owner)
            ) return null
            return DeliveryPushTarget(
                publicId = publicId,
                eventId = eventId,
                owner = owner,
                test = kind == "delivery_test",
                delivered = kind == "delivery_delivered",
                paymentKind = kind?.takeIf {
                    // The raw kind is kept only for these payment-related kinds, otherwise
                    // paymentKind stays null.
                    it in setOf(
                        "order_cancellation_updated",
                        "delivery_payment_ready",
                        "delivery_payment_updated",
                    )
                },
            )
        }
    }
}
