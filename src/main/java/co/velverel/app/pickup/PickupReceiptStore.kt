/*
 * Persists one pickup receipt as a JSON string through the injected storage and hands it back only
 * while it is visible at the injected clock's time. Reads delete the stored value when it fails to
 * decode or has expired, so callers never get a broken or stale receipt. apply reads the current
 * receipt, folds in a tracking record and writes the result back through save.
 */
package co.velverel.app.pickup

import co.velverel.app.promotions.PromotionQuote
import org.json.JSONObject

class PickupReceiptStore(
    private val storage: PickupReceiptStorage,
    private val now: () -> Long = System::currentTimeMillis,
) {
    fun current(): PickupReceipt? {
        val encoded = storage.load() ?: return null
        val receipt = decode(encoded)
        if (receipt == null) {
            storage.delete()
            return null
        }
        // Expired entries are deleted here, so this read also changes storage.
        return if (receipt.isVisibleAt(now())) receipt else {
            storage.delete()
            null
        }
    }

    fun save(receipt: PickupReceipt): Boolean {
        // An expiry that fails to parse counts as not visible; any stored receipt is then removed
        // and false returned.
        val visible = runCatching { receipt.isVisibleAt(now()) }.getOrDefault(false)
        if (!visible) {
            runCatching { storage.delete() }
            return false
        }
        // Nulls are written as JSON null so optionalString reads them back as null; a storage
        // failure returns false rather than throwing.
        return runCatching {
            storage.save(
                JSONObject()
                    .put("publicID", receipt.publicID)
                    .put("location", receipt.location.wireValue)
                    .put("expiresAt", receipt.expiresAt)
                    .put("itemCount", receipt.itemCount)
                    .put("totalCop", receipt.totalCop)
                    .put("pickupCode", receipt.pickupCode ?: JSONObject.NULL)
                    .put("trackingToken", receipt.trackingToken ?: JSONObject.NULL)
                    .put("status", receipt.status.wireValue)
                    .put("updatedAt", receipt.updatedAt)
                    .put("terminalSummaryExpiresAt", receipt.terminalSummaryExpiresAt ?: JSONObject.NULL)
                    .put("promotion", receipt.promotion ?: JSONObject.NULL)
                    .toString(),
            )
        }.isSuccess
    }

    /**
     * Returns the updated receipt even when saving fails; a terminal update whose summary has
     * already expired is returned but leaves storage cleared.
     */
    fun apply(record: PickupTrackingRecord): PickupReceipt? =
        current()?.applying(record)?.also { save(it) }

    fun clear() = storage.delete()

    /**
     * Any missing key, unknown wire value or exception yields null, which current treats as
     * corrupt and deletes.
     */
    private fun decode(value: String): PickupReceipt? = runCatching {
        JSONObject(value).let { json ->
            PickupReceipt(
                publicID = json.getString("publicID"),
                location = checkNotNull(PickupLocation.fromWire(json.getString("location"))),
                expiresAt = json.getString("expiresAt"),
                itemCount = json.getInt("itemCount"),
                totalCop = json.getLong("totalCop"),
                pickupCode = json.optionalString("pickupCode"),
                trackingToken = json.optionalString("trackingToken"),
                status = checkNotNull(PickupOrderStatus.fromWire(json.getString("status"))),
                updatedAt = json.getString("updatedAt"),
                terminalSummaryExpiresAt = json.optionalString("terminalSummaryExpiresAt"),
                promotion = json.optionalString("promotion"),
            ).also { decoded ->
                decoded.promotion?.let {
                    // A stored promotion must decode to a quote whose total equals totalCop, or
                    // the whole receipt is rejected.
                    require(PromotionQuote.decode(it).total == decoded.totalCop)
                }
                // Parsed only so timestamps that would fail later in isVisibleAt are rejected at
                // decode time.
                parseUtc(decoded.expiresAt)
                parseUtc(decoded.updatedAt)
                decoded.terminalSummaryExpiresAt?.let(::parseUtc)
            }
        }
    }.getOrNull()

    /**
     * Blank strings read back as null, just like JSON null.
     */
    private fun JSONObject.optionalString(name: String): String? =
        if (isNull(name)) null else optString(name).ifBlank { null }
}
