/*
 * Holds a cancellation request decoded from JSON and maps its status to a display title. decode
 * returns null for an absent or JSON null value. It throws through getValue when id, status or
 * reason is missing, and through require when validation fails. response may be absent or null.
 */
package co.velverel.app.orders

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class OrderCancellation(
    val id: String,
    val status: String,
    val reason: String,
    val response: String?,
) {
    /**
     * Any other status, including "unavailable", shows "Solicitud cerrada".
     */
    val title: String get() = when (status) {
        "accepted" -> "Cancelación aceptada"
        "pending" -> "Cancelación en revisión"
        "declined" -> "Solicitud rechazada"
        else -> "Solicitud cerrada"
    }

    companion object {
        fun decode(value: JsonElement?): OrderCancellation? {
            if (value == null || value is JsonNull) return null
            val item = value.jsonObject
            // The id must be exactly 36 hex digits or hyphens, so a hyphenated UUID passes. The
            // reason is measured in code points, so an emoji counts as one of the 500.
            return OrderCancellation(
                id = item.getValue("id").jsonPrimitive.content,
                status = item.getValue("status").jsonPrimitive.content,
                reason = item.getValue("reason").jsonPrimitive.content,
                response = item["response"]?.jsonPrimitive?.contentOrNull,
            ).also {
                // Reject malformed ids, unknown statuses and empty or overlong reasons.
                require(
                    Regex("[a-fA-F0-9-]{36}").matches(it.id) &&
                        it.status in setOf("pending", "accepted", "declined", "unavailable") &&
                        it.reason.isNotBlank() &&
                        it.reason.codePointCount(0, it.reason.length) <= 500
                )
            }
        }
    }
}
