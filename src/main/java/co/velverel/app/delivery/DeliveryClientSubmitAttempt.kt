/*
 * Reads the stored pickup receipt in strict mode and parses it as JSON, giving null when nothing
 * is stored.
 */
package co.velverel.app.delivery

import co.velverel.app.pickup.KeystorePickupReceiptStorage
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun CoroutineScope.submitAttempt(
    store: KeystorePickupReceiptStorage
): JSONObject? =
    store.loadStrict()?.let(::JSONObject)
