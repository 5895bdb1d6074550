/*
 * Turns promotion result codes into Spanish customer messages and parses offset timestamps into
 * epoch milliseconds. promotionMessage answers any code, including null, with a generic retry text
 * when unrecognised. promotionExpiryMillis checks the format with a regex first, rewrites the text
 * for SimpleDateFormat, then parses it strictly.
 */
package co.velverel.app.promotions

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Holds only promotion codes; the product, session and rate-limit codes that promotionMessage also
 * handles are not members.
 */
val promotionRejections = setOf("INVALID_PROMOTION", "PROMOTION_UNAVAILABLE", "PROMOTION_FULFILLMENT", "PROMOTION_NOT_ELIGIBLE", "PROMOTION_FIRST_PURCHASE", "PROMOTION_NO_ELIGIBLE_ITEMS", "PROMOTION_MINIMUM", "PROMOTION_NO_BENEFIT", "PROMOTION_LIMIT", "PROMOTION_QUOTE_CHANGED", "PROMOTION_ZERO_TOTAL")

fun promotionMessage(code: String?) = when (code) {
    "INVALID_PROMOTION" -> "Revisa el código promocional."
    "PROMOTION_UNAVAILABLE" -> "Este código no está disponible o está fuera de su vigencia."
    "PROMOTION_FULFILLMENT" -> "Este código no aplica a esta modalidad de entrega."
    "PROMOTION_NOT_ELIGIBLE" -> "Este código no está disponible para tu cuenta."
    "PROMOTION_FIRST_PURCHASE" -> "Este código es para la primera compra en la app, sin otro pedido activo."
    "PROMOTION_NO_ELIGIBLE_ITEMS" -> "Tu carrito no tiene productos incluidos en esta promoción."
    "PROMOTION_MINIMUM" -> "No alcanzas la compra mínima en productos elegibles. Los combos y el envío no cuentan."
    "PROMOTION_NO_BENEFIT" -> "Este código no añade un descuento; el envío podría ser ya gratuito."
    "PROMOTION_LIMIT" -> "Se alcanzó el límite de usos o el presupuesto de esta promoción."
    "PROMOTION_QUOTE_CHANGED" -> "Cambió la promoción. Vuelve a aplicar el código y revisa el total."
    "PRODUCT_UNAVAILABLE", "PRICE_CHANGED" -> "Cambió un producto o su precio. Revisa el carrito antes de aplicar el código."
    "SESSION_EXPIRED" -> "Inicia sesión en Cuenta para aplicar un código."
    "CUSTOMER_SESSION_CHANGED", "CUSTOMER_SESSION_REQUIRED" -> "Inicia sesión en Cuenta para aplicar un código."
    "PROMOTION_ZERO_TOTAL" -> "El total del pedido debe ser mayor que $0. Quita este código o revisa tu carrito."
    "DELIVERY_RATE_LIMIT" -> "Espera un minuto antes de volver a consultar."
    else -> "No pudimos comprobar el código. Conservamos el texto para que vuelvas a intentarlo."
}

fun promotionExpiryMillis(value: String): Long {
    // Throws IllegalArgumentException unless seconds and a zone are present, with offset hours
    // 00–23, minutes 00–59 and at most nine fraction digits.
    require(Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(?:\.\d{1,9})?(?:Z|[+-](?:[01]\d|2[0-3]):[0-5]\d)""").matches(value))
    // Drop fractional seconds and rewrite the offset into the form SimpleDateFormat's "Z" accepts
    val normalized = value.replace(Regex("""\.\d+(?=Z$|[+-])"""), "").replace(Regex("""Z$"""), "+0000").replace(Regex("""([+-]\d{2}):(\d{2})$"""), "$1$2")
    // Parsing with a position returns null on failure instead of throwing, so the require below
    // has to catch that case.
    val position = ParsePosition(0)
    // Non-lenient mode rejects fields such as month 13. After normalisation the text always
    // carries an offset, so "+05:30" becomes "+0530" and "Z" becomes "+0000".
    val parsed = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply { isLenient = false; timeZone = TimeZone.getTimeZone("UTC") }.parse(normalized, position)
    // The index check rejects trailing text. Because fractions were dropped, the result is
    // truncated to whole seconds.
    require(parsed != null && position.index == normalized.length)
    return parsed.time
}
