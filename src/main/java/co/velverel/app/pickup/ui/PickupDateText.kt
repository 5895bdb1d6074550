/*
 * Formats a UTC timestamp from the backend (as parseUtc accepts it) for display in Spanish, in the
 * device's time zone; text that does not parse is shown as it came.
 */
package co.velverel.app.pickup.ui

import co.velverel.app.pickup.parseUtc
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun pickupDateText(iso: String): String = runCatching {
    SimpleDateFormat("d MMM yyyy, h:mm a", Locale.forLanguageTag("es-CO")).format(Date(parseUtc(iso)))
}.getOrDefault(iso)
