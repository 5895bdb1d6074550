/*
 * Turns a delivery failure into a Spanish message for the user. The code is DeliveryFailure.code
 * when available, otherwise the throwable's message.
 */
package co.velverel.app.delivery

import android.content.Context

import co.velverel.app.addresses.AddressBookClient
import co.velverel.app.cart.CartStore
import co.velverel.app.config.AppConfiguration
import co.velverel.app.identity.CustomerSession
import co.velverel.app.pickup.KeystorePickupReceiptStorage
import co.velverel.app.promotions.PromotionQuote
import co.velverel.app.promotions.promotionMessage
import co.velverel.app.promotions.promotionRejections

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

import org.json.JSONArray
import org.json.JSONObject

fun deliveryError(error: Throwable): String {
    val code = (error as? DeliveryFailure)?.code ?: error.message
    return when {
        // Promotion codes are tested first, so a code that is also listed below gets the promotion
        // message.
        code in promotionRejections -> promotionMessage(code)
        code == "ADDRESS_NOT_COVERED" -> "Ese punto está fuera de la cobertura urbana de nuestras sedes."
        code == "DELIVERY_DISABLED" -> "Los domicilios aún no están habilitados para esta cuenta."
        // Cart and pricing failures share one message asking the user to review the cart.
        code == "INVALID_TOTAL" || code == "CART_NOT_READY" || code == "PRODUCT_UNAVAILABLE" ||
            code == "VARIANT_NOT_FOUND" || code == "PRICE_CHANGED" ||
            code == "PRESCRIPTION_ITEM_NOT_ELIGIBLE" || code == "PRESCRIPTION_REQUIRED" ->
            "Revisa los productos y sus precios en el carrito antes de continuar."
        code == "DELIVERY_PRIVACY_REQUIRED" ->
            "El aviso fue actualizado. Vuelve a abrir el formulario para revisarlo."
        code == "PAYMENT_METHOD_DISABLED" || code == "INVALID_PAYMENT_METHOD" ->
            "QR/Bre-B no está disponible. Actualiza el formulario y elige efectivo."
        // Session codes all send the user to sign in from Cuenta before retrying.
        code == "CUSTOMER_SESSION_REQUIRED" || code == "SESSION_EXPIRED" ||
            code == "CUSTOMER_SESSION_CHANGED" || code == "PICKUP_SESSION_CHANGED" ->
            "Inicia sesión en Cuenta y vuelve aquí para continuar."
        code == "DELIVERY_RATE_LIMIT" -> "Espera un minuto antes de volver a consultar."
        code == "DELIVERY_QUOTE_CHANGED" ->
            "La tarifa cambió. Vuelve a comprobar la dirección y revisa el total antes de confirmar."
        else ->
            "No pudimos confirmar el resultado. Reintenta: conservaremos la misma solicitud para evitar duplicados."
    }
}

class DeliveryClient(
    private val context: Context,
    private val configuration: AppConfiguration,
    private val session: CustomerSession,
    private val cart: CartStore,
) {
    val addresses = AddressBookClient(configuration, session)
    private val mutex = Mutex()

    private fun storage(owner: String) = KeystorePickupReceiptStorage(
        context,
        "co.velverel.delivery.$owner",
        "co.velverel.delivery.$owner",
    )

    suspend fun promotion(code: String, fulfillment: String, point: DeliveryPoint? = null): PromotionQuote {
        require(fulfillment in setOf("pickup", "delivery"))
        val (document, fingerprint) = cart.recoverySnapshot()
        if (!cart.state.value.readyForPickup) throw IllegalStateException("CART_NOT_READY")
        val items = JSONArray()
        document.lines.forEach { line ->
            items.put(
                JSONObject()
                    .put("variantId", line.variantID)
                    .put("quantity", line.quantity)
                    .put("expectedPriceCop", line.snapshot.priceCop)
            )
        }
        val payload = JSONObject().put("code", code).put("fulfillment", fulfillment).put("items", items)
        if (point != null) payload.put("latitude", point.latitude).put("longitude", point.longitude)
        val quote = PromotionQuote.decode(
            request(JSONObject().put("action", "promotion").put("request", payload)).toString()
        )
        // The cart must not have changed while the quote was being computed.
        check(cart.recoverySnapshot().second == fingerprint) { "PROMOTION_QUOTE_CHANGED" }
        check(quote.products == document.lines.sumOf { it.snapshot.priceCop * it.quantity })
        return quote
    }

    suspend fun checkout(point: DeliveryPoint? = null): DeliveryCheckout {
        val body = JSONObject().put("action", "checkout").put("pricingVersion", 2)
            .also { if (point != null) it.put("latitude", point.latitude).put("longitude", point.longitude) }
        val value = request(body)
        val locations = value.getJSONArray("locations")
        val policy = value.optJSONObject("policy")
        // When present, the quote must agree with the top-level shipping fee.
        val quote = value.optJSONObject("quote")
        val shippingCOP = value.getLong("deliveryFeeCop")
        require(shippingCOP in 0L..1_000_000L)
        if (quote != null) {
            require(quote.getLong("deliveryFeeCop") == shippingCOP &&
                quote.getInt("revision") >= 1 && quote.getInt("originRevision") >= 0 &&
                runCatching { UUID.fromString(quote.getString("locationId")) }.isSuccess
            )
        }
        return DeliveryCheckout(
            value.getBoolean("enabled"),
            policy?.getString("version"),
            policy?.getString("policyUrl"),
            (0 until locations.length()).map { index ->
                val item = locations.getJSONObject(index)
                DeliveryOrigin(
                    item.getString("name"),
                    DeliveryPoint(item.getDouble("latitude"), item.getDouble("longitude")),
                    item.getBoolean("covered"),
                )
            },
            value.optBoolean("authorizationSaved", false),
            value.optJSONArray("paymentMethods")?.let { methods ->
                (0 until methods.length()).map { methods.getString(it) }
                    .filter { it in setOf("cash", "manual_transfer") }
            } ?: listOf("cash"),
            DeliveryServiceHours.decode(
                value.optJSONObject("serviceHours")?.let { Json.parseToJsonElement(it.toString()) }
            ),
            quote?.toString(),
            shippingCOP,
            value.optBoolean("promotionCodesAvailable", false),
        )
    }

    suspend fun pending(): Boolean = withContext(Dispatchers.IO) {
        val owner = session.capture().ownerUserID ?: return@withContext false
        storage(owner).loadStrict() != null
    }

    suspend fun history(id: String? = null): List<DeliveryReceipt> {
        val body = JSONObject().put("action", "history")
        id?.let { body.put("publicId", it) }
        val data = request(body).getJSONArray("data")
        return (0 until data.length()).map { receipt(data.getJSONObject(it)) }
    }

    suspend fun submit(
        name: String,
        phone: String,
        address: String,
        instructions: String,
        point: DeliveryPoint,
        policy: String,
        rememberAuthorization: Boolean = false,
        paymentMethod: String = "cash",
        quote: String? = null,
        promotion: PromotionQuote? = null,
    ): DeliveryReceipt = mutex.withLock {
        val requestSession = session.captureForRequest()
        val owner = requestSession.ownerUserID ?: throw DeliveryFailure("CUSTOMER_SESSION_REQUIRED")
        val token = requestSession.accessToken ?: throw DeliveryFailure("CUSTOMER_SESSION_REQUIRED")
        val storage = storage(owner)
        // A stored envelope from an earlier attempt is replayed instead of building a new one.
        val attempt = withContext(Dispatchers.IO) { storage.loadStrict()?.let { JSONObject(it) } }
        val saved = attempt ?: run {
            if (!cart.state.value.readyForPickup) throw IllegalStateException("CART_NOT_READY")
            val (document, fingerprint) = cart.recoverySnapshot()
            val items = JSONArray()
            document.lines.forEach { line ->
                require(line.quantity in 1..9)
                require(!line.snapshot.requiresPrescription)
                items.put(
                    JSONObject()
                        .put("variantId", line.variantID)
                        .put("quantity", line.quantity)
                        .put("expectedPriceCop", line.snapshot.priceCop)
                )
            }
            require(paymentMethod in setOf("cash", "manual_transfer"))
            if (quote == null) throw DeliveryFailure("DELIVERY_QUOTE_CHANGED")
            val payload = JSONObject()
                .put("quote", JSONObject(quote))
                .put("action", "create")
                .put("paymentMethod", paymentMethod)
                .put("key", UUID.randomUUID().toString())
                .put("consent", true)
                .put("policy", policy)
                .put("items", items)
                .put("consentMode", if (rememberAuthorization) "account" else "saved")
                .put(
                    "contact",
                    JSONObject().put("name", name.trim()).put("phone", phone.trim()),
                )
                .put(
                    "address",
                    JSONObject()
                        .put("text", address.trim())
                        .put("instructions", instructions.trim())
                        .put("latitude", point.latitude)
                        .put("longitude", point.longitude),
                )
            if (promotion != null) payload.put("promotion", JSONObject(promotion.encoded))
            val envelope = JSONObject().put("owner", owner).put("fingerprint", fingerprint).put("payload", payload)
            val encoded = envelope.toString()
            // The envelope is persisted before sending so the exact request can be replayed.
            withContext(Dispatchers.IO) {
                check(session.withCurrent(requestSession) { storage.saveChecked(encoded) })
            }
            envelope
        }
        check(saved.getString("owner") == owner)
        val savedPayload = saved.getJSONObject("payload")
        val response = try {
            call(savedPayload, token)
        } catch (error: DeliveryFailure) {
            if (error.code == "ACCESS_TOKEN_REJECTED") session.refreshIfNeeded(requestSession)
            // Definitive rejections discard the stored envelope; other failures keep it for retry.
            if (error.code in promotionRejections || error.code in setOf("DELIVERY_QUOTE_CHANGED", "PAYMENT_METHOD_DISABLED", "INVALID_PAYMENT_METHOD", "ADDRESS_NOT_COVERED", "DELIVERY_PRIVACY_REQUIRED", "INVALID_CONTACT_ADDRESS", "INVALID_COORDINATES", "INVALID_ITEMS", "PRICE_CHANGED", "PRODUCT_UNAVAILABLE", "PRESCRIPTION_REQUIRED", "VARIANT_NOT_FOUND", "PRESCRIPTION_ITEM_NOT_ELIGIBLE", "INVALID_TOTAL", "INVALID_REQUEST")) {
                withContext(Dispatchers.IO) { session.withCurrent(requestSession) { storage.deleteChecked() } }
            }
            throw error
        }
        val order = response.getJSONObject("order")
        val receipt = receipt(order)
        // The receipt must match the amounts of the request that was sent.
        val quotedFee = savedPayload.optJSONObject("quote")?.getLong("deliveryFeeCop") ?: 8000L
        val items = savedPayload.getJSONArray("items")
        var expectedProducts = 0L
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            expectedProducts += item.getLong("expectedPriceCop") * item.getInt("quantity")
        }
        val quoted = savedPayload.optJSONObject("promotion")?.let { PromotionQuote.decode(it.toString()) }
        check(receipt.fee == quotedFee - (quoted?.shippingDiscount ?: 0L))
        check(receipt.products == expectedProducts - (quoted?.discount ?: 0L))
        if (quoted != null) {
            check(quoted.total == receipt.total && quoted.code == receipt.promotion?.code)
        } else {
            check(receipt.promotion == null)
        }
        check((receipt.payment?.method ?: "cash") == savedPayload.optString("paymentMethod", "cash"))
        check(session.withCurrent(requestSession) {})
        // Clears the cart only if it still matches the submitted fingerprint.
        cart.clearIfUnchanged(saved.getString("fingerprint"))
        withContext(Dispatchers.IO) {
            check(session.withCurrent(requestSession) { storage.deleteChecked() })
        }
        receipt
    }

    suspend fun retry(): DeliveryReceipt {
        check(pending())
        // The stored envelope is replayed; the contact and point arguments are not used.
        return submit("", "", "", "", DeliveryPoint(0.0, 0.0), "")
    }

    private suspend fun request(body: JSONObject): JSONObject {
        var requestSession = session.captureForRequest()
        val token = requestSession.accessToken ?: throw DeliveryFailure("CUSTOMER_SESSION_REQUIRED")
        val value = try {
            call(body, token)
        } catch (error: DeliveryFailure) {
            // A rejected token gets one refresh and one resend of the same body.
            if (error.code != "ACCESS_TOKEN_REJECTED") throw error
            requestSession = session.refreshAfterUnauthorized(requestSession) ?: throw error
            call(body, checkNotNull(requestSession.accessToken))
        }
        check(session.withCurrent(requestSession) {}) { "CUSTOMER_SESSION_CHANGED" }
        return value
    }

    private suspend fun call(body: JSONObject, token: String): JSONObject = withContext(Dispatchers.IO) {
        val connection = (URL("${configuration.baseUrl}/functions/v1/delivery-orders").openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("apikey", configuration.publishableKey)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            val data = body.toString().toByteArray()
            connection.outputStream.use { it.write(data) }
            if (connection.responseCode == 401) throw DeliveryFailure("ACCESS_TOKEN_REJECTED")
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val text = stream?.bufferedReader()?.use { it.readText() } ?: throw DeliveryFailure("SERVICE_UNAVAILABLE")
            val value = JSONObject(text)
            if (connection.responseCode !in 200..299) {
                val rawCode = value.optString("error", "SERVICE_UNAVAILABLE")
                // Server errors and promotion rejections outside a 409 are reported as unavailable.
                val code = if (connection.responseCode < 500 &&
                    (rawCode !in promotionRejections || connection.responseCode == 409)
                ) rawCode else "SERVICE_UNAVAILABLE"
                throw DeliveryFailure(code)
            }
            // Non-promotion replies must carry the expected API version.
            check(body.optString("action") == "promotion" || value.optString("apiVersion") == "v1")
            value
        } finally {
            connection.disconnect()
        }
    }

    private fun receipt(value: JSONObject): DeliveryReceipt {
        val publicID = value.getString("publicId")
        require(publicID.matches(Regex("LD-[A-F0-9]{32}")))
        val products = value.getLong("productsCop")
        val shipping = value.getLong("shippingCop")
        val total = value.getLong("totalCop")
        require(
            products in 0L..1_000_000_000L &&
                shipping in 0L..1_000_000L && total > 0 && total == products + shipping,
        )
        val promotion = value.optJSONObject("promotion")?.let { PromotionQuote.decode(it.toString()) }
        require(
            promotion == null ||
                (promotion.total == total && promotion.products - promotion.discount == products &&
                    promotion.shipping - promotion.shippingDiscount == shipping),
        )
        val payment = DeliveryPayment.decode(
            value.optJSONObject("payment")?.let { Json.parseToJsonElement(it.toString()) }
        )
        val items = value.optJSONArray("items") ?: JSONArray()
        val status = value.getString("status")
        val location = if (value.isNull("location")) null else value.getString("location")
        val address = value.optString("address", "")
        val lines = (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            val path = item.optString("imagePath").takeUnless {
                it.isBlank() || it == "null"
            }.takeIf {
                it?.split('/')?.all { part ->
                    Regex("[A-Za-z0-9._-]+").matches(part) && part !in setOf(".", "..")
                } == true
            }
            DeliveryItem(
                item.getString("name"),
                item.getString("presentation"),
                item.getInt("quantity"),
                item.getLong("unitPriceCop"),
                path?.let { "${configuration.baseUrl}/storage/v1/object/public/product-images/$it" },
            )
        }
        val updatedAt = value.optString("updatedAt").takeIf { it.isNotBlank() && it != "null" }
        val expiresAt = value.optString("expiresAt").takeIf { it.isNotBlank() && it != "null" }
        val qrURL = paymentQRURL(configuration.baseUrl.toString(), payment?.instructions?.qrPath)
        val serviceHours = DeliveryServiceHours.decode(
            value.optJSONObject("serviceHours")?.let { Json.parseToJsonElement(it.toString()) }
        )
        return DeliveryReceipt(
            publicID, status, products, shipping, total, location, address, lines,
            updatedAt, payment, expiresAt, qrURL, serviceHours, promotion,
        )
    }
}
