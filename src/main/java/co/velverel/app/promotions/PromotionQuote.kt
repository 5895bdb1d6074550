/*
 * Turns a JSON promotion quote into an immutable value, throwing instead of returning when any
 * field is missing, mistyped or inconsistent. The private constructor makes decode the only way to
 * build one. decode checks the root totals, then the per-variant allocations against them, then
 * the conditions block. It keeps the raw string as encoded.
 */
package co.velverel.app.promotions

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.util.Locale
import java.util.UUID
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.TimeZone

class PromotionQuote private constructor(
    val encoded: String,
    val code: String,
    val products: Long,
    val shipping: Long,
    val discount: Long,
    val shippingDiscount: Long,
    val total: Long,
    val minimum: Long,
    val endsAt: String,
    val firstPurchase: Boolean,
) {
    companion object {
        fun decode(encoded: String): PromotionQuote {
            val root = Json.parseToJsonElement(encoded).jsonObject
            val code = root.getValue("code").jsonPrimitive.content
            // The code is 3 to 32 characters, starting with an uppercase letter or digit, then
            // uppercase letters, digits, underscores or hyphens; lowercase fails.
            require(Regex("[A-Z0-9][A-Z0-9_-]{2,31}").matches(code))
            // Parsed only to reject a malformed campaign id; the UUID is not kept.
            UUID.fromString(root.getValue("campaignId").jsonPrimitive.content)
            require(root.amount("revision") > 0L)
            val products = root.amount("productsCop")
            val shipping = root.amount("shippingCop")
            val discount = root.amount("discountCop")
            val shippingDiscount = root.amount("shippingDiscountCop")
            val total = root.amount("totalCop")
            // Neither discount may exceed what it reduces, so products and shipping never go
            // negative.
            require(discount <= products && shippingDiscount <= shipping)
            require(discount + shippingDiscount > 0L && total > 0L)
            // Exact arithmetic throws on overflow instead of wrapping; e.g. products 50000 +
            // shipping 8000 − (discount 5000 + shipping discount 8000) requires total 45000.
            require(total == Math.subtractExact(Math.addExact(products, shipping), Math.addExact(discount, shippingDiscount)))
            val allocations = root.getValue("allocations").jsonArray
            require(allocations.size <= 100)
            val identifiers = mutableSetOf<String>()
            var allocated = 0L
            allocations.forEach { node ->
                val value = node.jsonObject
                val variantId = value.getValue("variantId").jsonPrimitive.content
                UUID.fromString(variantId)
                // Ids are compared lowercased, so the same UUID in a different case counts as a
                // duplicate.
                require(identifiers.add(variantId.lowercase(Locale.ROOT)))
                require(value.number("quantity") in 1L..9L)
                // These use number, not amount, so they have no 2^53 cap; the line discount must
                // lie between 0 and its gross.
                require(value.number("grossCop") >= 0 && value.number("discountCop") in 0..value.number("grossCop"))
                allocated = Math.addExact(allocated, value.number("discountCop"))
            }
            // Line discounts must sum exactly to the product discount, e.g. 3000 + 2000 for 5000;
            // the shipping discount is not allocated.
            require(allocated == discount)
            val conditions = root.getValue("conditions").jsonObject
            val endsAt = conditions.getValue("endsAt").jsonPrimitive.content
            // Called only for its checks on endsAt; the result is dropped and the raw string is
            // kept.
            promotionExpiryMillis(endsAt)
            require(conditions.getValue("benefit").jsonPrimitive.content in setOf("fixed", "percentage", "shipping"))
            val minimum = conditions.amount("minimumCop")
            conditions.amount("value")
            // capCop is optional and may be null, but when present it must be a valid amount.
            if (conditions["capCop"] != null && conditions["capCop"] != JsonNull) conditions.amount("capCop")
            if (conditions.getValue("benefit").jsonPrimitive.content == "percentage") {
                // A percentage needs a 1 to 100 value and a positive cap; an absent or null capCop
                // fails here.
                require(conditions.amount("value") in 1L..100L && conditions.amount("capCop") > 0L)
            }
            require(conditions.amount("perCustomerLimit") > 0L)
            require(conditions.getValue("audience").jsonPrimitive.content in setOf("all", "first_purchase", "selected"))
            require(conditions.getValue("fulfillment").jsonPrimitive.content in setOf("both", "pickup", "delivery"))
            // Both eligibility lists are optional; when present, every entry must be a non-blank
            // JSON string.
            listOf("eligibleProducts", "eligibleCategories").forEach { key ->
                conditions[key]?.jsonArray?.forEach { entry ->
                    require(entry.jsonPrimitive.isString && entry.jsonPrimitive.content.isNotBlank())
                }
            }
            // firstPurchase is derived from the audience; the other conditions are checked but not
            // kept.
            return PromotionQuote(encoded, code, products, shipping, discount, shippingDiscount, total, minimum, endsAt, conditions.getValue("audience").jsonPrimitive.content == "first_purchase")
        }

        // Non-negative integer below 2^53, so it stays exact as a JSON number.
        private fun JsonObject.amount(key: String): Long {
            val value = getValue(key).jsonPrimitive
            // Quoted numbers such as "500" are refused, so only bare JSON numbers pass.
            require(!value.isString)
            // longOrNull is null for fractions or values outside Long, which then fail.
            val number = requireNotNull(value.longOrNull)
            require(number in 0..<9_007_199_254_740_992L)
            return number
        }

        /**
         * Like amount but without the range check, so negatives pass here and callers must bound
         * the result.
         */
        private fun JsonObject.number(key: String): Long {
            val value = getValue(key).jsonPrimitive
            require(!value.isString)
            return requireNotNull(value.longOrNull)
        }
    }
}

/*
 * Turns promotion result codes into Spanish customer messages and parses offset timestamps into
 * epoch milliseconds. promotionMessage answers any code, including null, with a generic retry text
 * when unrecognised. promotionExpiryMillis checks the format with a regex first, rewrites the text
 * for SimpleDateFormat, then parses it strictly.
 */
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
