/*
 * Replacement backend (stand-in, not the real service): a plain sign-in for one local customer
 * (/auth/v1/authorize and /auth/v1/token with the pkce and refresh_token grants), the pickup
 * functions (create and its v2/v3 recovery forms, recover, tracking, the customer's pickup
 * history) and the privacy RPCs. Pickup orders go into the server's shared order list as kind
 * "pickup"; their totals come from the seed catalog's prices (StubCatalog) less the promotion
 * quoted from the seed table (OrderRoutes.kt).
 */
package co.velverel.stubs

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/** The one customer the sign-in stand-in knows. */
const val LOCAL_CUSTOMER_ID = "5f3c2a9e-1b7d-4c8a-9e2f-6a1b3c5d7e90"
const val LOCAL_CUSTOMER_NAME = "Cliente Local"

/** Current privacy policy version per purpose. */
val PRIVACY_POLICIES = mapOf("customer_account" to "cuenta-2026-01", "pickup_request" to "recogida-2026-01", "delivery_request" to "domicilio-2026-01")

private val TERMINAL = setOf("collected", "cancelled", "expired")

internal fun pickupRoutes(server: StubServer) {
    val codes = ConcurrentHashMap<String, String>() // auth code → S256 challenge
    val refreshTokens = ConcurrentHashMap<String, Boolean>() // refresh token → already used
    val consents = server.consents
    val rightRequests = ConcurrentHashMap<String, JsonObject>()
    val random = SecureRandom()
    fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    fun secret() = base64Url(ByteArray(32).also(random::nextBytes))
    fun publicId(prefix: String) = prefix + (1..8).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"[random.nextInt(36)] }.joinToString("")
    fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
    fun authError(code: String) = StubResponse(400, """{"code":400,"error_code":"$code","msg":"$code"}""")
    fun StoredOrder.pick(vararg keys: String) = buildJsonObject { keys.forEach { put(it, fields[it] as JsonElement) } }
    fun StoredOrder.order() = buildJsonObject { put("publicId", publicId); pick("status", "location", "expiresAt", "itemCount", "totalCop").forEach { (k, v) -> put(k, v) } }
    fun StoredOrder.terminal() = (fields["status"] as JsonPrimitive).content in TERMINAL
    fun StoredOrder.confirmation(vararg extra: Pair<String, Boolean>) = buildJsonObject {
        put("apiVersion", "v1"); extra.forEach { (k, v) -> put(k, v) }; put("order", order())
        if (!terminal()) put("pickupCode", fields["pickupCode"] as String)
    }

    server.route("GET", "/auth/v1/authorize", keyed = false) { request ->
        val query = request.query
        // Only the S256 method passes here, while Supabase Auth also accepts the plain PKCE
        // method.
        require(query["code_challenge_method"].equals("S256", ignoreCase = true))
        val code = UUID.randomUUID().toString()
        codes[code] = query.getValue("code_challenge")
        // This redirects straight back to redirect_to with a fresh code and no sign-in step,
        // ignoring any provider parameter. Supabase Auth instead first sends the browser to the
        // chosen OAuth provider.
        StubResponse(302, headers = mapOf("Location" to "${query.getValue("redirect_to")}?code=$code&state=${URLEncoder.encode(query.getValue("state"), "UTF-8")}"))
    }

    server.route("POST", "/auth/v1/token") { request ->
        val body = request.json
        when (request.query["grant_type"]) {
            "pkce" -> {
                val challenge = codes.remove(body.str("auth_code")) ?: return@route authError("flow_state_not_found")
                val digest = MessageDigest.getInstance("SHA-256").digest(body.str("code_verifier").toByteArray(Charsets.US_ASCII))
                if (base64Url(digest) != challenge) return@route authError("bad_code_verifier")
            }
            // replace answers the previous flag, or null for a token never issued.
            "refresh_token" -> when (refreshTokens.replace(body.str("refresh_token"), true)) {
                null -> return@route authError("refresh_token_not_found")
                // Any second use of a refresh token fails here. Supabase Auth, by default, still
                // accepts a reused refresh token within a short reuse interval.
                true -> return@route authError("refresh_token_already_used")
                false -> Unit
            }
            else -> return@route authError("unsupported_grant_type")
        }
        // Both tokens are random base64url strings checked only by lookup in server.accessTokens
        // and refreshTokens. Supabase Auth issues the access token as a signed JWT, so a client
        // can't read claims such as the user id or expiry from this one.
        val access = secret()
        val refresh = secret()
        server.accessTokens[access] = LOCAL_CUSTOMER_ID
        refreshTokens[refresh] = false
        StubResponse.json(buildJsonObject {
            put("access_token", access); put("token_type", "bearer"); put("expires_in", 3600); put("refresh_token", refresh)
            put("user", buildJsonObject { put("id", LOCAL_CUSTOMER_ID); put("user_metadata", buildJsonObject { put("full_name", LOCAL_CUSTOMER_NAME) }) })
        })
    }

    /** Creates a pickup order once per idempotency key; [recovery] is the v2/v3 form. */
    fun create(request: StubRequest, recovery: Boolean): StubResponse {
        val body = request.json
        val user = request.bearer?.let { server.accessTokens[it] ?: return StubResponse.error(401, "invalid_jwt") }
        val key = body.str("idempotencyKey")
        synchronized(server.orders) {
            server.orders.firstOrNull { it.kind == "pickup" && it.fields["key"] == key }?.let { old ->
                if (recovery) {
                    return if (old.fields["recoveryToken"] == body.str("recoveryToken")) StubResponse.json(old.confirmation()) else StubResponse(409, """{"error":"IDEMPOTENCY_CONFLICT"}""")
                }
                // Only the requester that holds the order's tracking token gets the code again.
                if (old.fields["trackingToken"] == body.str("trackingToken")) return StubResponse.json(old.confirmation("replayed" to true))
                return StubResponse.json(buildJsonObject { put("apiVersion", "v1"); put("replayed", true); put("order", old.order()) })
            }
            val lines = body.getValue("items").jsonArray.map { it.jsonObject }
            require(lines.isNotEmpty() && lines.all { it.getValue("quantity").jsonPrimitive.int > 0 })
            val items = lines.map { line ->
                StubCatalog.variant(line.str("variantId"))?.takeIf { (product, variant) -> !product.retired && variant.availability != "agotado" }
                    ?: return StubResponse(409, """{"error":"PICKUP_UNAVAILABLE"}""")
            }
            // The code is quoted again from the seed table on the same items, as delivery-orders does.
            val promotion = body["promotion"]?.takeUnless { it is JsonNull }?.jsonObject?.let { sent ->
                try {
                    server.requote(user, sent, "pickup", JsonArray(lines), 0L)
                } catch (rejected: Rejected) {
                    return fail(rejected.status, rejected.code)
                }
            }
            val gross = lines.indices.sumOf { items[it].second.priceCop * lines[it].getValue("quantity").jsonPrimitive.long }
            val created = now()
            val order = StoredOrder(publicId("LP-"), "pickup", user, created.toEpochMilli())
            order.fields += mapOf(
                "key" to key, "trackingToken" to body.str("trackingToken"), "pickupCode" to "%06d".format(random.nextInt(1_000_000)),
                "status" to JsonPrimitive("reserved"), "location" to JsonPrimitive(body.str("location")),
                "expiresAt" to JsonPrimitive(created.plus(2, ChronoUnit.DAYS).toString()), "updatedAt" to JsonPrimitive(created.toString()),
                "itemCount" to JsonPrimitive(lines.sumOf { it.getValue("quantity").jsonPrimitive.int }),
                "totalCop" to JsonPrimitive(gross - (promotion?.getValue("discountCop")?.jsonPrimitive?.long ?: 0L)),
                "promotion" to (promotion ?: JsonNull),
                "items" to JsonArray(lines.mapIndexed { index, line ->
                    val (product, variant) = items[index]
                    buildJsonObject {
                        put("id", "${index + 1}"); put("name", product.name); put("presentation", variant.presentation)
                        put("quantity", line.getValue("quantity")); put("unitPriceCop", variant.priceCop); put("imagePath", product.image?.storagePath)
                        put("repurchase", buildJsonObject { put("productId", product.id); put("variantId", variant.id) })
                    }
                }),
            )
            if (recovery) order.fields["recoveryToken"] = body.str("recoveryToken")
            server.orders += order
            return StubResponse.json(if (recovery) order.confirmation() else order.confirmation("replayed" to false))
        }
    }

    server.route("POST", "/functions/v1/create-pickup-order") { create(it, recovery = false) }
    server.route("POST", "/functions/v1/create-pickup-order-v2") { create(it, recovery = true) }
    server.route("POST", "/functions/v1/create-pickup-order-v3") { create(it, recovery = true) }

    server.route("POST", "/functions/v1/recover-pickup-confirmation") { request ->
        val body = request.json
        server.orders.firstOrNull {
            it.kind == "pickup" && it.fields["key"] == body.str("idempotencyKey") && it.fields["recoveryToken"] == body.str("recoveryToken")
        }?.let { StubResponse.json(it.confirmation()) } ?: StubResponse.error(404, "not_found")
    }

    server.route("POST", "/functions/v1/get-pickup-tracking") { request ->
        val body = request.json
        server.orders.firstOrNull {
            it.kind == "pickup" && it.publicId == body.str("publicId") && it.fields["trackingToken"] == body.str("trackingToken")
        }?.let { order ->
            StubResponse.json(buildJsonObject {
                put("apiVersion", "v1"); put("publicId", order.publicId)
                order.pick("status", "location", "expiresAt", "updatedAt").forEach { (k, v) -> put(k, v) }
            })
        } ?: StubResponse.error(404, "not_found")
    }

    server.route("GET", "/functions/v1/get-my-pickup-orders") { request ->
        val user = server.customerOf(request) ?: return@route StubResponse.error(401, "invalid_jwt")
        val limit = request.query["limit"]?.toInt() ?: 50
        require(limit in 1..50)
        val mine = server.orders.filter { it.kind == "pickup" && it.customerUserId == user }.sortedByDescending { it.createdAtMillis }.take(limit)
        StubResponse.json(buildJsonObject {
            put("apiVersion", "v1")
            put("data", JsonArray(mine.map { order ->
                buildJsonObject { put("publicId", order.publicId); order.pick("status", "location", "expiresAt", "updatedAt", "itemCount", "totalCop").forEach { (k, v) -> put(k, v) } }
            }))
        })
    }

    /** A PostgREST RPC; with [bearer] it needs a token the sign-in issued and gets its user. */
    fun rpc(name: String, bearer: Boolean = true, answer: (String, JsonObject) -> JsonElement) =
        server.route("POST", "/rest/v1/rpc/$name") { request ->
            val user = server.customerOf(request)
            if (bearer && user == null) StubResponse.error(401, "invalid_jwt") else StubResponse.json(answer(user.orEmpty(), request.json))
        }
    fun current(purpose: String, version: String) = require(PRIVACY_POLICIES[purpose] == version)

    rpc("get_active_customer_privacy_policy_v1", bearer = false) { _, body ->
        val purpose = body.str("p_purpose")
        PRIVACY_POLICIES[purpose]?.let { version ->
            buildJsonObject {
                put("version", version); put("policyUrl", "${server.baseUrl}/privacidad/$version")
                put("documentSha256", MessageDigest.getInstance("SHA-256").digest(version.toByteArray()).joinToString("") { "%02x".format(it) })
                put("purposes", JsonArray(listOf(JsonPrimitive(purpose))))
            }
        } ?: JsonNull
    }
    rpc("has_current_customer_privacy_authorization_v1") { user, body ->
        JsonPrimitive("$user customer_account ${body.str("p_policy_version")}" in consents)
    }
    rpc("record_registration_privacy_v1") { user, body ->
        listOf("customer_account" to "p_account_version", "pickup_request" to "p_pickup_version", "delivery_request" to "p_delivery_version")
            .onEach { (purpose, key) -> current(purpose, body.str(key)) }
            .forEach { (purpose, key) -> consents += "$user $purpose ${body.str(key)}" }
        JsonPrimitive(true)
    }
    rpc("has_order_privacy_authorization_v1") { user, body ->
        JsonPrimitive("$user ${body.str("p_purpose")} ${body.str("p_policy_version")}" in consents)
    }
    rpc("record_order_privacy_authorization_v1") { user, body ->
        current(body.str("p_purpose"), body.str("p_policy_version"))
        consents += "$user ${body.str("p_purpose")} ${body.str("p_policy_version")}"
        JsonPrimitive(true)
    }
    rpc("request_customer_privacy_right_v1") { user, body ->
        val type = body.str("p_request_type")
        require(type in setOf("access", "rectification", "erasure", "revocation"))
        val receipt = buildJsonObject {
            put("publicId", publicId("PR-")); put("requestType", type); put("status", "received"); put("receivedAt", now().toString())
        }
        rightRequests["$user ${receipt.str("publicId")}"] = receipt
        receipt
    }
}
