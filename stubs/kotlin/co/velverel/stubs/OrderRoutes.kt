/*
 * Replacement backend (a stand-in, not the real service): the customer's orders, cancellation and
 * after-sales requests, address book, delivery checkout, promotion quotes and delivery orders, all
 * computed on the server's in-memory data. Delivery orders go into the shared `orders` list, so
 * the history shows them beside pickup orders. Prices, names and images come from the seed catalog. Errors answer `{"error": CODE}`, the key the app's
 * clients read.
 */
package co.velverel.stubs

import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

private const val PAGE = 10
private const val FEE = 8000L
private const val RADIUS_KM = 8.0

/** Delivery origins: code, name, point and the id the checkout quote names. */
private class Origin(val code: String, val name: String, val lat: Double, val lon: Double, val id: String)
private val origins = listOf(
    Origin("laureles", "Sede Laureles", 6.2447, -75.5960, "6f1c2b7a-3d4e-4f50-8a61-7b8c9d0e1f20"),
    Origin("itagui", "Sede Itagüí", 6.1719, -75.6114, "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"),
)

/** Seed promotion table: code, benefit, value, cap, minimum, audience, fulfillment, end. */
private class Promotion(
    val code: String, val benefit: String, val value: Long, val cap: Long?, val minimum: Long,
    val audience: String, val fulfillment: String, val endsAt: String,
    val campaignId: String = UUID.nameUUIDFromBytes(code.toByteArray()).toString(),
)
private val promotions = listOf(
    Promotion("BIENVENIDA10", "percentage", 10, 20_000, 0, "first_purchase", "both", "2030-12-31T23:59:59Z"),
    Promotion("AHORRA5000", "fixed", 5_000, null, 40_000, "all", "both", "2030-12-31T23:59:59Z"),
    Promotion("ENVIOGRATIS", "shipping", 0, null, 30_000, "all", "delivery", "2030-12-31T23:59:59Z"),
    Promotion("NAVIDAD2020", "fixed", 5_000, null, 0, "all", "both", "2020-12-31T23:59:59Z"),
)

internal class Rejected(val status: Int, val code: String) : Exception(code)

internal fun fail(status: Int, code: String) = StubResponse(status, """{"error":"$code"}""")
private fun ok(build: JsonObjectBuilder.() -> Unit) =
    StubResponse.json(buildJsonObject { put("apiVersion", "v1"); build() })
private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
private fun JsonObject.num(key: String) = getValue(key).jsonPrimitive.long
private fun now() = Instant.now()

/** The seed catalog's product and variant of a request item; retired, sold out or unknown ones are refused. */
private fun variant(item: JsonObject): Pair<SeedProduct, SeedVariant> {
    val found = StubCatalog.variant(item.str("variantId")) ?: throw Rejected(409, "VARIANT_NOT_FOUND")
    if (found.first.retired || found.second.availability == "agotado") throw Rejected(409, "PRODUCT_UNAVAILABLE")
    return found
}
private fun price(item: JsonObject) = variant(item).second.priceCop

private fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    fun rad(d: Double) = Math.toRadians(d)
    val a = sin(rad(lat2 - lat1) / 2).pow(2) + cos(rad(lat1)) * cos(rad(lat2)) * sin(rad(lon2 - lon1) / 2).pow(2)
    return 2 * 6371 * asin(sqrt(a))
}

/** The origin covering a point (the nearest within the radius), if any. */
private fun coverage(lat: Double?, lon: Double?): Origin? = if (lat == null || lon == null) null else
    origins.filter { km(lat, lon, it.lat, it.lon) <= RADIUS_KM }.minByOrNull { km(lat, lon, it.lat, it.lon) }

/** Service hours of the day, 8:00 to 20:00 in Colombia (UTC-5), for the checked point. */
private fun serviceHours(lat: Double?, origin: Origin?): JsonObject {
    val checked = now()
    val open = checked.atOffset(ZoneOffset.ofHours(-5)).hour in 8 until 20
    val status = when { lat == null -> "select_address"; origin == null -> "uncovered"; open -> "open"; else -> "closed" }
    return buildJsonObject {
        put("status", status)
        put("title", if (status == "open") "Atendemos ahora" else "Fuera de horario o de cobertura")
        put("message", if (status == "open") "Tu pedido sale hoy de la sede." else "La tienda confirmará cuándo puede atenderlo.")
        put("checkedAt", checked.toString())
        put("validUntil", checked.plusSeconds(300).toString())
        put("locations", JsonArray(origins.map {
            buildJsonObject { put("code", it.code); put("name", it.name); put("status", if (open) "open" else "closed"); put("line", "Todos los días de 8:00 a 20:00") }
        }))
    }
}

/** The promotion quote of [code] for request items, or a rejection. */
internal fun StubServer.quote(user: String?, code: String, fulfillment: String, items: JsonArray, shipping: Long): JsonObject {
    val promo = promotions.firstOrNull { it.code == code } ?: throw Rejected(409, "INVALID_PROMOTION")
    if (Instant.parse(promo.endsAt) < now()) throw Rejected(409, "PROMOTION_UNAVAILABLE")
    if (promo.fulfillment != "both" && promo.fulfillment != fulfillment) throw Rejected(409, "PROMOTION_FULFILLMENT")
    if (promo.audience == "first_purchase" && orders.any { it.customerUserId == user }) throw Rejected(409, "PROMOTION_FIRST_PURCHASE")
    val gross = items.map { it.jsonObject.let { item -> item.str("variantId") to price(item) * item.num("quantity") } }
    val products = gross.sumOf { it.second }
    if (products < promo.minimum) throw Rejected(409, "PROMOTION_MINIMUM")
    val discount = when (promo.benefit) {
        "fixed" -> minOf(promo.value, products)
        "percentage" -> minOf(products * promo.value / 100, promo.cap!!)
        else -> 0L
    }
    val shippingDiscount = if (promo.benefit == "shipping") shipping else 0L
    if (discount + shippingDiscount == 0L) throw Rejected(409, "PROMOTION_NO_BENEFIT")
    val total = products + shipping - discount - shippingDiscount
    if (total <= 0) throw Rejected(409, "PROMOTION_ZERO_TOTAL")
    var left = discount
    return buildJsonObject {
        put("code", code); put("campaignId", promo.campaignId); put("revision", 1)
        put("productsCop", products); put("shippingCop", shipping); put("discountCop", discount)
        put("shippingDiscountCop", shippingDiscount); put("totalCop", total)
        put("allocations", JsonArray(gross.mapIndexed { index, (variant, line) ->
            // Each line gets its share of the discount; the last takes what rounding left.
            val share = if (index == gross.lastIndex) left else if (products == 0L) 0 else discount * line / products
            left -= share
            buildJsonObject {
                put("variantId", variant); put("quantity", items[index].jsonObject.num("quantity"))
                put("grossCop", line); put("discountCop", share)
            }
        }))
        put("conditions", buildJsonObject {
            put("endsAt", promo.endsAt); put("benefit", promo.benefit); put("minimumCop", promo.minimum)
            put("value", promo.value); put("capCop", promo.cap); put("perCustomerLimit", 1)
            put("audience", promo.audience); put("fulfillment", promo.fulfillment)
        })
    }
}

/** [sent] quoted again on the same items; any difference in its total means it changed meanwhile. */
internal fun StubServer.requote(user: String?, sent: JsonObject, fulfillment: String, items: JsonArray, shipping: Long) =
    quote(user, sent.str("code"), fulfillment, items, shipping).also {
        if (it.num("totalCop") != sent.num("totalCop")) throw Rejected(409, "PROMOTION_QUOTE_CHANGED")
    }

internal fun orderRoutes(server: StubServer) {
    val addresses = ConcurrentHashMap<String, MutableList<JsonObject>>()

    fun StoredOrder.json(key: String) = fields[key] as? JsonElement ?: JsonNull

    /** An order in the shape of the history page (get-my-orders). */
    fun history(order: StoredOrder) = buildJsonObject {
        val status = (order.json("status") as? JsonPrimitive)?.content ?: "requested"
        val cancellation = order.json("cancellation")
        put("publicId", order.publicId); put("fulfillment", order.kind); put("status", status)
        listOf("location", "expiresAt", "items", "payment", "promotion").forEach { put(it, order.json(it)) }
        put("createdAt", Instant.ofEpochMilli(order.createdAtMillis).toString())
        put("updatedAt", order.json("updatedAt").takeIf { it != JsonNull } ?: JsonPrimitive(Instant.ofEpochMilli(order.createdAtMillis).toString()))
        put("totalCop", order.json("totalCop")); put("deliveryFeeCop", order.json("shippingCop").takeIf { it != JsonNull } ?: JsonPrimitive(0))
        put("cancellation", cancellation)
        put("canRequestCancellation", cancellation == JsonNull && status in setOf("requested", "reserved"))
        val afterSales = (order.fields["afterSales"] as? List<*>).orEmpty().map { (it as Pair<*, *>).second as JsonObject }
        put("afterSales", JsonArray(afterSales))
        put("canRequestAfterSales", status in setOf("delivered", "collected") && afterSales.none { it.str("status") == "pending" })
    }

    /** A delivery order in the shape of the delivery receipt (delivery-orders history and create). */
    fun receipt(order: StoredOrder) = buildJsonObject {
        put("publicId", order.publicId)
        listOf("productsCop", "shippingCop", "totalCop", "promotion", "payment", "items", "status", "location", "address", "updatedAt", "expiresAt")
            .forEach { put(it, order.json(it)) }
    }

    fun customerOrder(request: StubRequest, user: String) =
        server.orders.firstOrNull { it.customerUserId == user && it.publicId == request.json.str("publicId") }

    server.route("GET", "/functions/v1/get-my-orders") { request ->
        val user = server.customerOf(request) ?: return@route fail(401, "ACCESS_TOKEN_REJECTED")
        val mine = server.orders.filter { it.customerUserId == user }.sortedByDescending { it.createdAtMillis }
        val id = request.query["publicId"]
        val offset = request.query["offset"]?.toInt() ?: 0
        val page = if (id != null) mine.filter { it.publicId == id } else mine.drop(offset).take(PAGE)
        ok { put("data", JsonArray(page.map(::history))); put("hasMore", id == null && mine.size > offset + PAGE) }
    }

    server.route("POST", "/functions/v1/request-order-cancellation") { request ->
        val user = server.customerOf(request) ?: return@route fail(401, "ACCESS_TOKEN_REJECTED")
        val order = customerOrder(request, user) ?: return@route fail(404, "ORDER_NOT_FOUND")
        val body = request.json
        synchronized(order) {
            // The same key gets the same answer; a new one needs an order that has not moved on.
            if (order.fields["cancellationKey"] != body.str("key")) {
                val status = (order.json("status") as? JsonPrimitive)?.content
                if (order.json("cancellation") != JsonNull || status !in setOf("requested", "reserved")) return@route fail(409, "ORDER_CHANGED")
                order.fields["cancellationKey"] = body.str("key")
                order.fields["cancellation"] = buildJsonObject {
                    put("id", UUID.randomUUID().toString()); put("status", "pending")
                    put("reason", body.str("reason")); put("response", null as String?)
                }
            }
        }
        ok { put("cancellation", order.json("cancellation")) }
    }

    server.route("POST", "/functions/v1/request-after-sales") { request ->
        val user = server.customerOf(request) ?: return@route fail(401, "ACCESS_TOKEN_REJECTED")
        val order = customerOrder(request, user) ?: return@route fail(404, "ORDER_NOT_FOUND")
        val body = request.json
        val key = body.str("key")
        synchronized(order) {
            @Suppress("UNCHECKED_CAST")
            val requests = order.fields.getOrPut("afterSales") { mutableListOf<Pair<String, JsonObject>>() } as MutableList<Pair<String, JsonObject>>
            requests.firstOrNull { it.first == key }?.let { return@route ok { put("afterSales", it.second) } }
            val status = (order.json("status") as? JsonPrimitive)?.content
            if (status !in setOf("delivered", "collected")) return@route fail(409, "ORDER_CHANGED")
            val ordered = order.json("items").jsonArray.map { it.jsonObject }
            val items = body.getValue("items").jsonArray.map { element ->
                val wanted = element.jsonObject
                val item = ordered.firstOrNull { it.str("id") == wanted.str("id") } ?: return@route fail(400, "INVALID_REQUEST")
                if (wanted.num("quantity") !in 1..item.num("quantity")) return@route fail(400, "INVALID_REQUEST")
                buildJsonObject { listOf("id", "name", "presentation").forEach { put(it, item.getValue(it)) }; put("quantity", wanted.num("quantity")) }
            }
            if (items.isEmpty() || body.str("kind") !in setOf("exchange", "return")) return@route fail(400, "INVALID_REQUEST")
            val created = buildJsonObject {
                put("id", UUID.randomUUID().toString()); put("kind", body.str("kind")); put("status", "pending")
                put("reason", body.str("reason")); put("response", null as String?); put("items", JsonArray(items))
            }
            requests += key to created
            ok { put("afterSales", created) }
        }
    }

    server.route("POST", "/functions/v1/my-addresses") { request ->
        val user = server.customerOf(request) ?: return@route fail(401, "ACCESS_TOKEN_REJECTED")
        val body = request.json
        val rows = addresses.getOrPut(user) { mutableListOf() }
        synchronized(rows) {
            val index = rows.indexOfFirst { it.str("id") == body["id"]?.jsonPrimitive?.content }
            val revision = body["revision"]?.jsonPrimitive?.int
            when (body.str("action")) {
                "list" -> Unit
                "save" -> {
                    // A new address comes with revision 0; an edit must name the stored revision.
                    if (index < 0 && revision != 0) return@route fail(409, "ADDRESS_DELETED")
                    if (index >= 0 && rows[index].num("revision") != revision?.toLong()) return@route fail(409, "ADDRESS_CHANGED")
                    if (index < 0 && rows.size >= 50) return@route fail(409, "ADDRESS_LIMIT")
                    val address = body.getValue("address").jsonObject
                    val keys = listOf("label", "text", "instructions", "latitude", "longitude", "name", "phone")
                    if (address.keys != keys.toSet() || address.str("text").isBlank()) return@route fail(400, "INVALID_ADDRESS")
                    val row = buildJsonObject {
                        put("id", body.str("id")); put("revision", revision!! + 1)
                        keys.forEach { put(it, address.getValue(it)) }
                    }
                    if (index < 0) rows += row else rows[index] = row
                }
                "delete" -> {
                    if (index < 0) return@route fail(409, "ADDRESS_DELETED")
                    if (rows[index].num("revision") != revision?.toLong()) return@route fail(409, "ADDRESS_CHANGED")
                    rows.removeAt(index)
                }
                else -> return@route fail(400, "INVALID_REQUEST")
            }
            ok { put("data", JsonArray(rows.toList())) }
        }
    }

    server.route("POST", "/functions/v1/delivery-orders") { request ->
        val user = server.customerOf(request) ?: return@route fail(401, "ACCESS_TOKEN_REJECTED")
        val body = request.json
        try {
            when (body.str("action")) {
                "checkout" -> {
                    val lat = body["latitude"]?.jsonPrimitive?.doubleOrNull
                    val lon = body["longitude"]?.jsonPrimitive?.doubleOrNull
                    val origin = coverage(lat, lon)
                    ok {
                        put("enabled", true)
                        put("policy", buildJsonObject { put("version", PRIVACY_POLICIES.getValue("delivery_request")); put("policyUrl", "${server.baseUrl}/privacy/delivery") })
                        put("locations", JsonArray(origins.map {
                            buildJsonObject { put("name", it.name); put("latitude", it.lat); put("longitude", it.lon); put("covered", lat != null && lon != null && km(lat, lon, it.lat, it.lon) <= RADIUS_KM) }
                        }))
                        put("deliveryFeeCop", FEE)
                        if (origin != null) put("quote", buildJsonObject {
                            put("deliveryFeeCop", FEE); put("revision", 1); put("originRevision", 0); put("locationId", origin.id)
                        })
                        put("authorizationSaved", deliveryConsent(user) in server.consents)
                        put("paymentMethods", buildJsonArray { add(JsonPrimitive("cash")); add(JsonPrimitive("manual_transfer")) })
                        put("serviceHours", serviceHours(lat, origin))
                        put("promotionCodesAvailable", true)
                    }
                }
                "promotion" -> {
                    val promo = body.getValue("request").jsonObject
                    val fulfillment = promo.str("fulfillment")
                    val covered = coverage(promo["latitude"]?.jsonPrimitive?.doubleOrNull, promo["longitude"]?.jsonPrimitive?.doubleOrNull)
                    val shipping = if (fulfillment == "delivery" && covered != null) FEE else 0L
                    StubResponse.json(server.quote(user, promo.str("code"), fulfillment, promo.getValue("items").jsonArray, shipping))
                }
                "history" -> {
                    val id = body["publicId"]?.jsonPrimitive?.content
                    val mine = server.orders.filter { it.customerUserId == user && it.kind == "delivery" && (id == null || it.publicId == id) }
                    ok { put("data", JsonArray(mine.sortedByDescending { it.createdAtMillis }.map(::receipt))) }
                }
                "create" -> create(server, user, body).let { ok { put("order", receipt(it)) } }
                else -> fail(400, "INVALID_REQUEST")
            }
        } catch (rejected: Rejected) {
            fail(rejected.status, rejected.code)
        }
    }
}

/** The order authorization for deliveries, saved from the account or by a delivery that remembers it. */
private fun deliveryConsent(user: String) = "$user delivery_request ${PRIVACY_POLICIES.getValue("delivery_request")}"

/** Creates a delivery order once per key: a repeated key returns the order made the first time. */
private fun create(
    server: StubServer, user: String, body: JsonObject,
): StoredOrder {
    synchronized(server.orders) {
        server.orders.firstOrNull { it.kind == "delivery" && it.customerUserId == user && it.fields["key"] == body.str("key") }?.let { return it }
        val address = body.getValue("address").jsonObject
        val origin = coverage(address.getValue("latitude").jsonPrimitive.double, address.getValue("longitude").jsonPrimitive.double)
            ?: throw Rejected(409, "ADDRESS_NOT_COVERED")
        val sent = body.getValue("quote").jsonObject
        if (sent.num("deliveryFeeCop") != FEE || sent.str("locationId") != origin.id) throw Rejected(409, "DELIVERY_QUOTE_CHANGED")
        val method = body.str("paymentMethod")
        if (method !in setOf("cash", "manual_transfer")) throw Rejected(400, "INVALID_PAYMENT_METHOD")
        val items = body.getValue("items").jsonArray
        if (items.isEmpty() || items.any { it.jsonObject.num("quantity") !in 1..9 }) throw Rejected(400, "INVALID_ITEMS")
        if (items.any { price(it.jsonObject) != it.jsonObject.num("expectedPriceCop") }) throw Rejected(409, "PRICE_CHANGED")
        if (items.any { variant(it.jsonObject).second.requiresPrescription }) throw Rejected(409, "PRESCRIPTION_ITEM_NOT_ELIGIBLE")
        val promotion = body["promotion"]?.takeUnless { it is JsonNull }?.jsonObject?.let { server.requote(user, it, "delivery", items, FEE) }
        val gross = items.sumOf { price(it.jsonObject) * it.jsonObject.num("quantity") }
        val products = gross - (promotion?.num("discountCop") ?: 0)
        val shipping = FEE - (promotion?.num("shippingDiscountCop") ?: 0)
        if (body.str("consentMode") == "account") server.consents += deliveryConsent(user)
        val created = now()
        val order = StoredOrder("LD-" + UUID.randomUUID().toString().replace("-", "").uppercase(), "delivery", user, created.toEpochMilli())
        order.fields += mapOf(
            "key" to body.str("key"), "status" to JsonPrimitive("requested"), "location" to JsonPrimitive(origin.code),
            "address" to address.getValue("text"), "productsCop" to JsonPrimitive(products), "shippingCop" to JsonPrimitive(shipping),
            "totalCop" to JsonPrimitive(products + shipping), "promotion" to (promotion ?: JsonNull),
            "updatedAt" to JsonPrimitive(created.toString()), "expiresAt" to JsonPrimitive(created.plusSeconds(1800).toString()),
            "items" to JsonArray(items.mapIndexed { index, element ->
                val (product, variant) = variant(element.jsonObject)
                buildJsonObject {
                    put("id", "${index + 1}"); put("name", product.name); put("presentation", variant.presentation)
                    put("quantity", element.jsonObject.num("quantity")); put("unitPriceCop", variant.priceCop)
                    put("imagePath", product.image?.storagePath)
                    put("repurchase", buildJsonObject { put("productId", product.id); put("variantId", variant.id) })
                }
            }),
            "payment" to buildJsonObject {
                put("method", method); put("status", if (method == "cash") "cash" else "pending")
                put("receivedCop", 0); put("refundedCop", 0); put("canPay", method != "cash")
                put("instructions", if (method == "cash") JsonNull else buildJsonObject {
                    put("recipient", "VelveRel"); put("paymentKey", "@velverel"); put("qrPath", null as String?)
                })
            },
        )
        server.orders += order
        return order
    }
}
