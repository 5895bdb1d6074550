/*
 * Cleans a raw name by collapsing runs of whitespace into single spaces.
 */
package co.velverel.app.identity

internal fun normalizedCustomerName(raw: String?): String? {
    val value = raw?.trim()?.split(Regex("[\\s\\p{Z}]+"))?.joinToString(" ").orEmpty()
    return value.takeIf {
        // Empty, over 200 characters, containing '@' or a control character gives null.
        it.isNotEmpty() && it.length <= 200 && !it.contains('@') && it.none(Char::isISOControl)
    }
}
