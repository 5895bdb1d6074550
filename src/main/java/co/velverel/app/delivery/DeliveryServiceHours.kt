/*
 * Decodes a delivery service-hours JSON object into a validated DeliveryServiceHours, with
 * checkedAt and validUntil turned into millisecond timestamps by serviceHoursDeadline. decode is
 * strict: a missing key, a wrong JSON shape, blank text or an unknown status throws, and only an
 * absent or JSON null value gives null. fresh then tells callers whether the decoded hours still
 * apply.
 */
package co.velverel.app.delivery

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Parses a timestamp via paymentDeadline and adds back the millisecond part of any fractional seconds.
fun serviceHoursDeadline(value: String): Long? {
    val secondsOnly = paymentDeadline(value) ?: return null
    // The lookahead accepts digits only when they sit right before a trailing Z or an offset sign,
    // so a dot elsewhere is ignored; with no match the seconds-only value is returned.
    val fraction = Regex("""\.(\d{1,9})(?=Z$|[+-])""").find(value)?.groupValues?.get(1)
        ?: return secondsOnly
    // Digits are scaled to milliseconds: ".5" pads to "500" and adds 500, while ".123456" is cut
    // to "123" and adds 123.
    return secondsOnly + fraction.padEnd(3, '0').take(3).toLong()
}

data class DeliveryServiceHours(
    val status: String,
    val title: String,
    val message: String,
    val checkedAt: Long,
    val validUntil: Long,
    val locations: List<DeliveryServiceLocation>
) {
    // Tolerates up to 5 seconds of clock skew on checkedAt.
    fun fresh(now: Long) = checkedAt <= now + 5_000 && now < validUntil

    companion object {
        const val fallbackTitle = "Horario por confirmar"
        const val fallbackMessage =
            "Puedes enviar la solicitud. La tienda confirmará cuándo puede atenderla."

        fun decode(value: JsonElement?): DeliveryServiceHours? {
            if (value == null || value is JsonNull) return null
            fun JsonObject.text(key: String) = requireNotNull(getValue(key).jsonPrimitive.contentOrNull)
            val hours = value.jsonObject
            val status = hours.text("status")
            require(status in setOf("open", "closed", "unknown", "uncovered", "select_address"))
            val checkedAt = requireNotNull(serviceHoursDeadline(hours.text("checkedAt")))
            val validUntil = requireNotNull(serviceHoursDeadline(hours.text("validUntil")))
            // This keeps the window that fresh checks from being empty.
            require(validUntil > checkedAt)
            val locations = hours.getValue("locations").jsonArray.map { location ->
                val item = location.jsonObject
                // Locations allow a narrower set of statuses than the top-level status, and each
                // text field must be non-blank.
                DeliveryServiceLocation(
                    code = item.text("code"),
                    name = item.text("name"),
                    status = item.text("status"),
                    line = item.text("line")
                ).also { require(it.status in setOf("open", "closed", "unknown") && it.code.isNotBlank() && it.name.isNotBlank() && it.line.isNotBlank()) }
            }
            return DeliveryServiceHours(
                status = status,
                title = hours.text("title"),
                message = hours.text("message"),
                checkedAt = checkedAt,
                validUntil = validUntil,
                locations = locations
            ).also { require(it.title.isNotBlank() && it.message.isNotBlank()) }
        }
    }
}
