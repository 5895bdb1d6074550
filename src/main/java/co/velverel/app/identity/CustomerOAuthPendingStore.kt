/*
 * Keeps one pending OAuth flow as a JSON string holding state, verifier and expiresAt, and hands
 * it back only while it is unexpired. All three methods go through the injected storage, and the
 * clock can be swapped to fix the time.
 */
package co.velverel.app.identity

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class CustomerOAuthPendingStore(
    private val storage: CustomerOAuthPendingStorage,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    fun save(flow: CustomerOAuthFlow) {
        storage.save(
            buildJsonObject {
                put("state", flow.state)
                put("verifier", flow.verifier)
                put("expiresAt", flow.expiresAt)
            }.toString(),
        )
    }

    fun current(): CustomerOAuthFlow? {
        val data = storage.load()
        if (data == null) {
            storage.delete()
            return null
        }
        // Malformed JSON or a missing or wrong-typed field yields null instead of throwing, so a
        // corrupt record is deleted below.
        val flow = runCatching {
            val json = Json.parseToJsonElement(data).jsonObject
            CustomerOAuthFlow(
                state = json.getValue("state").jsonPrimitive.content,
                verifier = json.getValue("verifier").jsonPrimitive.content,
                expiresAt = json.getValue("expiresAt").jsonPrimitive.long,
            )
        }.getOrNull()
        // Expiry is inclusive: with expiresAt 1000 and now 1000, the flow is dropped.
        if (flow == null || flow.expiresAt <= now()) {
            storage.delete()
            return null
        }
        return flow
    }

    fun clear() {
        storage.delete()
    }
}
