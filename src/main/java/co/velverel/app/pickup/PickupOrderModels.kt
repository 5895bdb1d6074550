/*
 * Validates pickup contact input into a field-to-message map, where an empty map means valid, and
 * converts between epoch milliseconds and second-precision UTC strings that parseUtc can read
 * back.
 */
package co.velverel.app.pickup

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

fun pickupContactFieldErrors(
    fullName: String,
    phone: String,
    email: String?,
): Map<PickupRequestField, String> =
    buildMap {
        val name = fullName.trim()
        // The length is checked after trimming, so "  Al " becomes "Al" with length 2 and is
        // flagged.
        if (name.length !in 3..120) {
            put(PickupRequestField.FULL_NAME, "Escribe tu nombre completo.")
        }
        val cleanPhone = phone.trim()
        // Only outer whitespace is trimmed, so the phone must be "+573" plus exactly nine digits,
        // 13 characters in all.
        if (!cleanPhone.matches(Regex("^\\+573[0-9]{9}$"))) {
            put(
                PickupRequestField.PHONE,
                "Usa un celular colombiano, por ejemplo +573001234567.",
            )
        }
        // A null or blank email yields no error because the email is optional.
        val cleanEmail = email?.trim().orEmpty()
        if (cleanEmail.isNotEmpty() &&
            !cleanEmail.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
        ) {
            put(PickupRequestField.EMAIL, "Escribe un correo válido o déjalo vacío.")
        }
    }

/**
 * This is true only when UUID.fromString does not throw.
 */
internal fun String.isUuid(): Boolean =
    runCatching { UUID.fromString(this) }.isSuccess

// Normalizes "+00:00" / fractional seconds / "Z" so the strict pattern accepts the timestamp.
fun parseUtc(value: String): Long = checkNotNull(
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        // Strict parsing rejects out-of-range fields such as month 13; fractional seconds are
        // stripped only before a trailing Z.
        isLenient = false
    }.parse(
        value
            .replace("+00:00", "Z")
            .replace(Regex("\\.\\d+(?=Z$)"), "")
            .replace("Z", "+0000"),
    ),
).time

fun utcNow(): String = utcAt(System.currentTimeMillis())

/**
 * The output has second precision, so milliseconds are dropped and a round trip through parseUtc
 * truncates them.
 */
fun utcAt(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(millis))
