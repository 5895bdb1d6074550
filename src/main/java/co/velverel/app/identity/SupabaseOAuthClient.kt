/*
 * Builds the sign-in URL for a PKCE login and turns authorization codes or refresh tokens into
 * CustomerSessionPayload values by POSTing JSON to the token endpoint. authorizationUrl and
 * exchange must get the same CustomerOAuthFlow, because the challenge sent first is derived from
 * the verifier sent later. exchange and refresh both go through token, which does the network call
 * on the IO dispatcher, maps failures to CustomerOAuthClientError and checks the response before
 * building the payload. customerAccountName picks a display name from the user metadata.
 */
package co.velverel.app.identity

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class SupabaseOAuthClient(private val baseUrl: String, private val publishableKey: String) : CustomerOAuthClient {
    /**
     * Only the values are form-encoded, so spaces become '+'. The keys are literal and need no
     * encoding.
     */
    override fun authorizationUrl(provider: CustomerOAuthProvider, redirectUrl: String, flow: CustomerOAuthFlow): String = "$baseUrl/auth/v1/authorize?" + mapOf("provider" to provider.value, "redirect_to" to redirectUrl, "code_challenge" to CustomerPKCE.challenge(flow.verifier), "code_challenge_method" to "S256", "state" to flow.state).entries.joinToString("&") { "${it.key}=${encode(it.value)}" }
    override suspend fun exchange(code: String, flow: CustomerOAuthFlow, now: Long): CustomerSessionPayload = token("pkce", buildJsonObject { put("auth_code", code); put("code_verifier", flow.verifier) }, now)
    /** Exchanges a refresh token for a new session. */
    suspend fun refresh(refreshToken: String): CustomerSessionPayload = token("refresh_token", buildJsonObject { put("refresh_token", refreshToken) }, System.currentTimeMillis())

    private suspend fun token(grant: String, body: JsonObject, now: Long): CustomerSessionPayload = withContext(Dispatchers.IO) {
        val connection = URL("$baseUrl/auth/v1/token?grant_type=$grant").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"; connection.connectTimeout = 15_000; connection.readTimeout = 15_000
            // Without following redirects, a 3xx reply falls into the non-2xx branch and ends as
            // InvalidResponse.
            connection.instanceFollowRedirects = false
            connection.doOutput = true; connection.setRequestProperty("apikey", publishableKey); connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            if (connection.responseCode !in 200..299) {
                // The error body is read only for a refresh that got 400, 401 or 403. Any read or
                // parse failure yields null, which leads to InvalidResponse.
                val errorCode = runCatching { if (grant == "refresh_token" && connection.responseCode in listOf(400, 401, 403)) (Json.parseToJsonElement(connection.errorStream.bufferedReader().use { it.readText() }).jsonObject["error_code"] as? JsonPrimitive)?.content else null }.getOrNull()
                // These codes mean the stored session cannot be renewed. Callers can tell this
                // apart from other failures.
                if (errorCode in setOf("refresh_token_not_found", "refresh_token_already_used", "session_not_found", "session_expired", "user_banned", "user_not_found")) throw CustomerOAuthClientError.RefreshRejected
                throw CustomerOAuthClientError.InvalidResponse
            }
            val response = Json.parseToJsonElement(connection.inputStream.bufferedReader().use { it.readText() }).jsonObject
            fun text(key: String): String = response[key]?.jsonPrimitive?.content.orEmpty()
            val access = text("access_token"); val refresh = text("refresh_token"); val expires = response["expires_in"]?.jsonPrimitive?.longOrNull ?: 0L; val subject = response["user"]?.jsonObject?.get("id")?.jsonPrimitive?.content.orEmpty()
            // Missing fields become empty or 0 above, so any of them causes a rejection here.
            if (access.isBlank() || refresh.isBlank() || expires <= 0 || subject.isBlank()) throw CustomerOAuthClientError.InvalidResponse
            // expires_in is in seconds, so now 1_000_000 with expires 3600 gives an expiry of
            // 4_600_000 ms.
            CustomerSessionPayload(access, refresh, now + expires * 1_000, subject, customerAccountName(response["user"]?.jsonObject?.get("user_metadata") as? JsonObject))
        } finally { connection.disconnect() }
    }
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}

fun customerAccountName(metadata: JsonObject?): String? {
    fun text(key: String): String? = runCatching { (metadata?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content }.getOrNull()
    // Tries full_name first, then name, then given and family names joined by a space. A field
    // that is not a string counts as absent, and only "Ana" gives "Ana".
    return normalizedCustomerName(text("full_name")) ?: normalizedCustomerName(text("name")) ?: normalizedCustomerName(listOfNotNull(text("given_name"), text("family_name")).joinToString(" "))
}
