/*
 * Validates a pickup recovery response body and builds a PickupRecoverySummary from it. decode
 * parses strict UTF-8 JSON, then checks the exact key sets, the API version and each field's
 * format, rejecting through invalid(). Its catch-all turns any other exception, such as a JSON
 * syntax or date parse error, into the same INVALID_RESPONSE failure.
 */
package co.velverel.app.pickup

import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object PickupRecoveryProtocol {
    fun decode(body: ByteArray): PickupRecoverySummary {
        return try {
            val root = Json.parseToJsonElement(
                body.decodeToString(throwOnInvalidSequence = true)
            ) as? JsonObject ?: invalid()
            val order = root["order"] as? JsonObject ?: invalid()
            val orderFields = setOf(
                "publicId", "status", "location", "expiresAt", "itemCount", "totalCop"
            )
            // Key sets are compared for equality, so one missing or extra order field fails.
            // apiVersion must be the string v1.
            if (!(order.keys == orderFields &&
                    root.string("apiVersion") == "v1")
            ) invalid()
            val status = PickupOrderStatus.fromWire(order.string("status"))
                ?: invalid()
            // A terminal status forbids pickupCode and any other status requires it. A terminal
            // order whose root also carries pickupCode has three keys against two allowed, so it
            // is rejected.
            val allowedRootFields = if (status.isTerminal) {
                setOf("apiVersion", "order")
            } else {
                setOf("apiVersion", "order", "pickupCode")
            }
            if (root.keys != allowedRootFields) invalid()
            val publicID = order.string("publicId").trim()
            if (!Regex("""LP-[A-Z0-9]{8}""").matches(publicID)) invalid()
            val expiresAt = order.string("expiresAt").trim()
            // Only UTC timestamps ending in Z or +00:00 pass, with up to six fraction digits. A
            // year such as 0099 gives take(4) = 99 and is rejected.
            if (!Regex(
                    """[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\.[0-9]{1,6})?(?:Z|\+00:00)"""
                ).matches(expiresAt) ||
                expiresAt.take(4).toInt() < 100
            ) {
                invalid()
            }
            // Strict UTC parse on a pure Gregorian calendar to reject impossible dates
            val pickupDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US).apply {
                    gregorianChange = Date(Long.MIN_VALUE)
                }
                // With leniency off, a value that matches the pattern but is impossible, like
                // 2023-02-30T10:00:00, throws instead of rolling over. Only the first 19
                // characters are parsed, so the fraction and the suffix are checked by the pattern
                // alone.
                isLenient = false
            }.parse(expiresAt.take(19))
            if (pickupDate == null) invalid()
            val pickupCode = if (status.isTerminal) {
                null
            } else {
                val code = root.string("pickupCode").trim()
                code.takeIf { Regex("[0-9]{6}").matches(it) } ?: invalid()
            }
            val location = PickupLocation.fromWire(order.string("location"))
                ?: invalid()
            // itemCount must be at least 1 and totalCop at least 0.
            val itemCount = order.integer("itemCount", minimum = 1)
            val totalCop = order.integer("totalCop", minimum = 0)
            PickupRecoverySummary(
                publicID = publicID,
                status = status,
                location = location,
                expiresAt = expiresAt,
                itemCount = itemCount,
                totalCop = totalCop,
                pickupCode = pickupCode
            )
        } catch (_: Exception) {
            throw PickupRecoveryFailure(
                PickupRecoveryFailure.Reason.INVALID_RESPONSE
            )
        }
    }

    private fun JsonObject.string(name: String): String {
        val primitive = this[name] as? JsonPrimitive
        return if (primitive?.isString == true) primitive.content else invalid()
    }

    private fun JsonObject.integer(name: String, minimum: Long): Long {
        val primitive = this[name] as? JsonPrimitive ?: invalid()
        if (primitive.isString) invalid()
        // The number must be unquoted and integral in value. 3.0 becomes 3, while 3.5 makes
        // longValueExact throw and is rejected.
        val number = primitive.content.toBigDecimalOrNull() ?: invalid()
        val exact = try {
            number.longValueExact()
        } catch (_: ArithmeticException) {
            invalid()
        }
        // Upper bound keeps values exactly representable as a JSON/JS number (2^53)
        return if (exact < minimum || exact >= 9_007_199_254_740_992L) invalid()
        else exact
    }

    private fun invalid(): Nothing {
        throw PickupRecoveryFailure(PickupRecoveryFailure.Reason.INVALID_RESPONSE)
    }
}
