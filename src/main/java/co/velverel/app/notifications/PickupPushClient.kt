/*
 * Posts this installation's push registration to a backend sync endpoint on the IO dispatcher and
 * verifies the reply. The JSON body carries the installation identity, the device token and, when
 * available, one pickup receipt. Any non-2xx status or mismatched reply throws
 * IllegalStateException with message PUSH_SYNC, and the connection is always disconnected.
 */
package co.velverel.app.notifications

import co.velverel.app.config.AppConfiguration
import co.velverel.app.pickup.PickupReceipt
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class PickupPushClient(private val configuration: AppConfiguration) {
    suspend fun sync(identity: PickupPushIdentity, token: String?, receipt: PickupReceipt?, bearer: String?) = withContext(Dispatchers.IO) {
    val connection = configuration.baseUrl.resolve("/functions/v1/sync-pickup-push").toURL().openConnection() as HttpURLConnection
    try {
      connection.apply {
        requestMethod = "POST"
        connectTimeout = 10_000
        readTimeout = 10_000
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("apikey", configuration.publishableKey)
        // Authorization is sent only when both a device token and a bearer are present; otherwise
        // the request relies on the apikey header alone.
        if (token != null && bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
        doOutput = true
      }
      val body = buildJsonObject {
        put("supportsCancellation", true)
        put("provider", "fcm")
        put("environment", "production")
        put("installationId", identity.id)
        put("installationSecret", identity.secret)
        put("revision", identity.revision)
        put("deviceToken", token)
        // The receipts array stays empty unless a token exists and the receipt has a tracking
        // token.
        putJsonArray("receipts") { if (token != null && receipt?.trackingToken != null) addJsonObject { put("publicId", receipt.publicID); put("trackingToken", receipt.trackingToken) } }
      }
      connection.outputStream.use { it.write(body.toString().encodeToByteArray()) }
      check(connection.responseCode in 200..299) { "PUSH_SYNC" }
      val result = Json.parseToJsonElement(connection.inputStream.bufferedReader().use { it.readText() }).jsonObject
      // The reply must echo apiVersion v1 and the same revision that was sent; a missing field
      // compares unequal and fails the check.
      check(result["apiVersion"]?.jsonPrimitive?.content == "v1" && result["revision"]?.jsonPrimitive?.long == identity.revision) { "PUSH_SYNC" }
    } finally { connection.disconnect() }
  }
}
