/*
 * Reads and records a customer's privacy-policy authorizations by posting JSON bodies to remote
 * procedure endpoints under baseUrl. activePolicy fetches three policies and caches them in
 * registrationPolicies, and later calls rely on their positions in that list: account, then
 * pickup, then delivery. The order methods take a session snapshot first and afterwards use
 * session.withCurrent to confirm that snapshot is still current, so results from a session that
 * was replaced mid-request are rejected. Every network call goes through rpc, which turns HTTP,
 * transport and parsing failures into CustomerPrivacyAuthorizationError values.
 */
package co.velverel.app.identity

import co.velverel.app.pickup.PickupPrivacyPolicy
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Every request opens its connection through openConnection; the default opens the URL directly
 * and casts the result to HttpURLConnection.
 */
class CustomerPrivacyAuthorizationClient(
    private val baseUrl: String,
    private val publishableKey: String,
    private val session: CustomerSession,
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection }
) : CustomerAccountPrivacy {
    // Starts empty and is only filled by a fully successful activePolicy call, so
    // recordAuthorization fails with Unavailable until then.
    var registrationPolicies: List<PickupPrivacyPolicy> = emptyList()
        private set

    suspend fun activePolicy(): PickupPrivacyPolicy {
        // The three purposes are requested one after another without a token; if any request
        // fails, the exception escapes before assignment and the previous list is kept.
        registrationPolicies = listOf("customer_account", "pickup_request", "delivery_request").map { purpose ->
            val response = rpc("get_active_customer_privacy_policy_v1", buildJsonObject { put("p_purpose", purpose) }, null)
                ?.jsonObject
                ?: throw CustomerPrivacyAuthorizationError.Unavailable
            PickupPrivacyPolicy(
                response["version"]!!.jsonPrimitive.content,
                response["policyUrl"]!!.jsonPrimitive.content,
                response["documentSha256"]!!.jsonPrimitive.content,
                response["purposes"]!!.jsonArray.map { purposeItem -> purposeItem.jsonPrimitive.content }
            )
        }
        // Index 0 is the customer_account policy because of the order of the purpose list above.
        return registrationPolicies.first()
    }

    suspend fun orderStatus(purpose: String, version: String): OrderPrivacyStatus {
        // This is a var because a refresh replaces it, so the final currency check tests the
        // refreshed session rather than the stale one.
        var capturedSession = session.captureForRequest()
        // With no access token, no request is made and the result reports a signed-out, unsaved
        // state.
        val token = capturedSession.accessToken ?: return OrderPrivacyStatus(false, false)
        val body = buildJsonObject {
            put("p_purpose", purpose)
            put("p_policy_version", version)
        }
        val response = try {
            rpc("has_order_privacy_authorization_v1", body, token)
        } catch (error: CustomerPrivacyAuthorizationError.Unauthorized) {
            // Only this RPC path raises Unauthorized, so it is retried once after a refresh; a
            // failed refresh becomes Unavailable, and a second Unauthorized propagates.
            val recovered = (
                session.refreshAfterUnauthorized(capturedSession)
                    ?: throw CustomerPrivacyAuthorizationError.Unavailable
                )
            capturedSession = recovered
            val refreshedToken = recovered.accessToken
            rpc("has_order_privacy_authorization_v1", body, refreshedToken)
        }
        // A JSON null or any non-boolean response counts as Unavailable rather than false.
        val saved = response?.jsonPrimitive?.booleanOrNull
            ?: throw CustomerPrivacyAuthorizationError.Unavailable
        // The empty block makes withCurrent serve as a check only: it fails if the session changed
        // during the request, and the answer is then discarded.
        if (!session.withCurrent(capturedSession) {}) {
            throw CustomerPrivacyAuthorizationError.SessionRequired
        }
        return OrderPrivacyStatus(true, saved)
    }

    suspend fun rememberOrder(purpose: String, version: String) {
        val capturedSession = session.captureForRequest()
        val accessToken = capturedSession.accessToken ?: throw CustomerPrivacyAuthorizationError.SessionRequired
        val body = buildJsonObject {
            put("p_purpose", purpose)
            put("p_policy_version", version)
            put("p_capture_channel", "android")
        }
        val response = rpc("record_order_privacy_authorization_v1", body, accessToken)
        // The answer counts as saved only when it is literally true; null or non-boolean responses
        // count as not saved.
        val saved = response?.jsonPrimitive?.booleanOrNull == true
        // A failed save and a session that changed during the request both surface as Unavailable
        // here.
        if (!saved || !session.withCurrent(capturedSession) {}) {
            throw CustomerPrivacyAuthorizationError.Unavailable
        }
    }

    val generation: StateFlow<Long>
        get() = session.generation

    // Only the presence of a token is checked up front. A refresh inside orderStatus keeps the
    // generation and owner but replaces the token, so the refreshed snapshot is checked and returned.
    suspend fun loadOrderAuthorization(): AccountOrderPrivacy {
        var capturedSession = session.captureForRequest()
        capturedSession.accessToken ?: throw CustomerPrivacyAuthorizationError.SessionRequired
        activePolicy()
        // toList copies the cache, so the returned policies stay fixed even if activePolicy runs
        // again later.
        val policies = registrationPolicies.toList()
        val pickup = orderStatus("pickup_request", policies[1].version)
        val delivery = orderStatus("delivery_request", policies[2].version)
        capturedSession = runCatching { session.capture() }.getOrNull()
            ?.takeIf { it.generation == capturedSession.generation && it.ownerUserID == capturedSession.ownerUserID }
            ?: throw CustomerPrivacyAuthorizationError.SessionRequired
        if (!session.withCurrent(capturedSession) {}) {
            throw CustomerPrivacyAuthorizationError.SessionRequired
        }
        return AccountOrderPrivacy(
            policies,
            pickup.saved && delivery.saved,
            capturedSession
        )
    }

    suspend fun acceptOrderAuthorization(shown: AccountOrderPrivacy) {
        // The user must accept exactly the three policies shown, and under the same session that
        // loaded them.
        if (shown.policies.size != 3 || !session.withCurrent(shown.session) {}) {
            throw CustomerPrivacyAuthorizationError.SessionRequired
        }
        val accessToken = shown.session.accessToken ?: throw CustomerPrivacyAuthorizationError.SessionRequired
        val body = buildJsonObject {
            // Records the versions from the shown snapshot, not from the current cache.
            put("p_account_version", shown.policies[0].version)
            put("p_pickup_version", shown.policies[1].version)
            put("p_delivery_version", shown.policies[2].version)
            put("p_capture_channel", "android")
        }
        val response = rpc("record_registration_privacy_v1", body, accessToken)
        val saved = response?.jsonPrimitive?.booleanOrNull == true
        if (!saved || !session.withCurrent(shown.session) {}) {
            throw CustomerPrivacyAuthorizationError.SessionRequired
        }
    }

    suspend fun record(version: String) {
        // Relies on registrationPolicies already being filled, because recordAuthorization checks
        // it.
        val token = session.accessToken() ?: throw CustomerPrivacyAuthorizationError.SessionRequired
        recordAuthorization(version, token)
    }

    override suspend fun hasAuthorization(version: String, accessToken: String): Boolean {
        val response = rpc(
            "has_current_customer_privacy_authorization_v1",
            buildJsonObject { put("p_policy_version", version) },
            accessToken
        )
        return response?.jsonPrimitive?.booleanOrNull ?: throw CustomerPrivacyAuthorizationError.Unavailable
    }

    override suspend fun recordAuthorization(version: String, accessToken: String) {
        val policies = registrationPolicies
        // For example, a cached account version of "1" and a requested version of "2" gives
        // Unavailable without sending a request.
        if (policies.size != 3 || policies[0].version != version) {
            throw CustomerPrivacyAuthorizationError.Unavailable
        }
        val body = buildJsonObject {
            put("p_account_version", version)
            put("p_pickup_version", policies[1].version)
            put("p_delivery_version", policies[2].version)
            put("p_capture_channel", "android")
        }
        val response = rpc("record_registration_privacy_v1", body, accessToken)
        val saved = response?.jsonPrimitive?.booleanOrNull == true
        if (saved) return
        throw CustomerPrivacyAuthorizationError.Unavailable
    }

    private suspend fun rpc(path: String, body: JsonObject, token: String?): JsonElement? = withContext(Dispatchers.IO) {
        // trimEnd keeps a single slash when baseUrl already ends with "/".
        val connection = openConnection(URL("${baseUrl.trimEnd('/')}/rest/v1/rpc/$path"))
        try {
            connection.apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("apikey", publishableKey)
                setRequestProperty("Content-Type", "application/json")
                // The Authorization header is sent only when a token is given; activePolicy sends
                // none.
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // A 401 is reported as Unauthorized only for this path; on every other path it becomes
            // Unavailable.
            if (path == "has_order_privacy_authorization_v1" && connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw CustomerPrivacyAuthorizationError.Unauthorized
            }
            if (connection.responseCode !in 200..299) {
                throw CustomerPrivacyAuthorizationError.Unavailable
            }
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            // A JSON null literal becomes Kotlin null, so callers' safe-call chains treat it as a
            // missing answer.
            Json.parseToJsonElement(text).takeIf { value -> value.toString() != "null" }
        } catch (error: CancellationException) {
            throw error
        } catch (error: CustomerPrivacyAuthorizationError) {
            throw error
        } catch (error: Exception) {
            // Transport and parsing failures are reported as the service being unavailable.
            throw CustomerPrivacyAuthorizationError.Unavailable
        } finally {
            // The connection is disconnected on every path, including errors and cancellation.
            connection.disconnect()
        }
    }
}
