/*
 * Keeps at most one pickup receipt per owner in a versioned JSON document in PickupPendingStorage,
 * so a pickup attempt can be recovered later. Every access captures a session scope, runs inside
 * session.withCurrent for it and holds one shared monitor, then checks the scope again so a
 * session that changed mid-operation fails or yields nothing. saveDurably writes the first receipt
 * for an attempt, current hands out the visible receipt tagged with the scope generation, and
 * update accepts later status changes only while owner, generation, attempt key and publicID still
 * match. Records are validated on every read and before every write, and a terminal status seals a
 * receipt against later changes.
 */
package co.velverel.app.pickup

import co.velverel.app.promotions.PromotionQuote
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PickupRecoveryReceiptStore(
    private val storage: PickupPendingStorage,
    private val session: PickupRecoverySessionPort,
    private val now: () -> Long = System::currentTimeMillis,
) : PickupRecoveryReceiptPort {
    /**
     * The monitor sits in the companion, so every instance in the process shares it and their
     * read-modify-write cycles on the storage never interleave.
     */
    private companion object {
        val monitor = Any()
    }

    @Serializable private class Document(val version: Int, val records: List<Record>)
    @Serializable private class Record(
        val version: Int,
        val owner: String?,
        val key: String,
        val publicID: String,
        val location: String,
        val expiresAt: String,
        val itemCount: Int,
        val totalCop: Long,
        val pickupCode: String?,
        val trackingToken: String?,
        val status: String,
        val updatedAt: String,
        val terminalSummaryExpiresAt: String?,
        val promotion: String? = null,
    ) {
        /**
         * checkNotNull throws when the stored location or status wire value is unknown; read turns
         * that failure into RECEIPT_CORRUPT.
         */
        fun receipt() = PickupReceipt(publicID, checkNotNull(PickupLocation.fromWire(location)), expiresAt, itemCount,
            totalCop, pickupCode, trackingToken, checkNotNull(PickupOrderStatus.fromWire(status)), updatedAt,
            terminalSummaryExpiresAt, promotion)

        companion object {
            // Always stamps version 1, the only version that validate and read accept.
            fun from(owner: String?, key: String, r: PickupReceipt) =
                Record(version = 1, owner = owner, key = key, publicID = r.publicID, location = r.location.wireValue,
                    expiresAt = r.expiresAt, itemCount = r.itemCount, totalCop = r.totalCop,
                    pickupCode = r.pickupCode, trackingToken = r.trackingToken, status = r.status.wireValue,
                    updatedAt = r.updatedAt, terminalSummaryExpiresAt = r.terminalSummaryExpiresAt,
                    promotion = r.promotion)
        }
    }
    /**
     * encodeDefaults makes a null promotion still appear in the written JSON.
     */
    private val json = Json { encodeDefaults = true }

    override fun saveDurably(attempt: PendingPickupAttempt, summary: PickupRecoverySummary) {
        val scope = session.capture()
        // A scope belonging to another user fails before any storage access.
        check(scope.ownerUserID == attempt.ownerUserID) { "RECEIPT_OWNER" }
        check(
            session.withCurrent(scope) {
                synchronized(monitor) {
                    val records = read()
                    // The empty withCurrent block serves as a test that the scope is still current
                    // after the read; if it is not, nothing is written.
                    check(session.withCurrent(scope) { }) { "RECEIPT_SESSION" }
                    // An owner record with a different idempotency key does not count as existing,
                    // so write replaces it with the new attempt.
                    val existing = records.singleOrNull { it.owner == scope.ownerUserID }
                        ?.takeIf { it.key == attempt.request.idempotencyKey }
                    // The summary count is a Long and is narrowed with toInt below, so 0 or
                    // 2147483648 must fail here first.
                    require(summary.itemCount in 1L..Int.MAX_VALUE) { "RECEIPT_RANGE" }
                    // The same attempt key reappearing with another publicID is rejected rather
                    // than overwritten.
                    check(existing == null || existing.publicID == summary.publicID) { "RECEIPT_ATTEMPT" }
                    // A terminal record already stored is written back unchanged; a missing or
                    // non-terminal one is rebuilt from the summary.
                    val record = if (existing?.receipt()?.status?.isTerminal == true) existing else Record.from(
                        owner = scope.ownerUserID,
                        key = attempt.request.idempotencyKey,
                        r = PickupReceipt(
                            publicID = summary.publicID,
                            location = summary.location,
                            expiresAt = summary.expiresAt,
                            itemCount = summary.itemCount.toInt(),
                            totalCop = summary.totalCop,
                            pickupCode = summary.pickupCode.takeIf { !summary.status.isTerminal },
                            trackingToken = attempt.request.trackingToken.takeIf {
                                !summary.status.isTerminal
                            },
                            status = summary.status,
                            updatedAt = utcAt(now()),
                            // Terminal summaries stay visible for one day.
                            terminalSummaryExpiresAt = if (summary.status.isTerminal) {
                                // The same one-day retention that PickupReceipt.applying uses,
                                // added to the Long clock value.
                                utcAt(now() + PickupReceipt.TERMINAL_SUMMARY_RETENTION_MILLIS)
                            } else {
                                null
                            },
                            promotion = attempt.request.promotion,
                        ),
                    )
                    // Validating before write means nothing is stored that read would later reject
                    // as corrupt.
                    validate(record)
                    write(records, record)
                }
            },
        ) { "RECEIPT_SESSION" }
    }

    /**
     * Returns null when the owner has no record, the receipt is no longer visible at the current
     * time, or the session changed during the lookup.
     */
    fun current(): OwnedPickupReceipt? {
        val scope = session.capture()
        var value: OwnedPickupReceipt? = null
        session.withCurrent(scope) {
            synchronized(monitor) {
                read().singleOrNull { it.owner == scope.ownerUserID }?.takeIf {
                    it.receipt().isVisibleAt(now())
                }?.let {
                    value = OwnedPickupReceipt(it.owner, scope.generation, it.key, it.receipt())
                }
            }
        }
        // A value read under a scope that stopped being current is discarded.
        return if (session.withCurrent(scope) { }) value else null
    }

    fun update(expected: OwnedPickupReceipt, receipt: PickupReceipt): Boolean {
        // A failed capture or a stale owner or generation returns false instead of throwing.
        val scope = runCatching { session.capture() }.getOrNull() ?: return false
        if (scope.ownerUserID != expected.ownerUserID || scope.generation != expected.generation) {
            return false
        }
        var updated = false
        session.withCurrent(scope) {
            synchronized(monitor) {
                val records = read()
                if (session.withCurrent(scope) { }) {
                    val current = records.singleOrNull { it.owner == expected.ownerUserID }
                    // A different attempt key or publicID leaves storage untouched and the call
                    // returns false.
                    if (
                        current != null && current.key == expected.attemptKey &&
                        current.publicID == receipt.publicID
                    ) {
                        // Location, item count and total are fixed for an attempt; a change here
                        // throws instead of returning false.
                        check(
                            receipt.location == current.receipt().location &&
                                receipt.itemCount == current.itemCount &&
                                receipt.totalCop == current.totalCop,
                        ) { "RECEIPT_MISMATCH" }
                        val sealed = current.receipt().status.isTerminal
                        // Sealed receipts are rewritten as stored. A terminal update drops
                        // pickupCode and trackingToken and expires one day from now unless it
                        // brings its own expiry. A non-terminal update keeps the stored code and
                        // token and ignores the incoming ones.
                        val next = if (sealed) current.receipt()
                        else if (receipt.status.isTerminal) receipt.copy(
                            pickupCode = null,
                            trackingToken = null,
                            terminalSummaryExpiresAt = receipt.terminalSummaryExpiresAt
                                ?: utcAt(now() + PickupReceipt.TERMINAL_SUMMARY_RETENTION_MILLIS),
                        )
                        else receipt.copy(
                            pickupCode = current.receipt().pickupCode,
                            trackingToken = current.receipt().trackingToken,
                            terminalSummaryExpiresAt = null,
                        )
                        // The promotion always comes from the stored record, so update can never
                        // change it.
                        val storedPromotion = current.receipt().promotion
                        val record = Record.from(
                            current.owner,
                            current.key,
                            next.copy(promotion = storedPromotion),
                        )
                        validate(record)
                        write(records, record)
                        updated = true
                    }
                }
            }
        }
        // Returns true only if the write happened and the scope is still current afterwards.
        return updated && session.withCurrent(scope) { }
    }

    private fun read(): List<Record> {
        // Missing storage reads as no records; any decode or validation failure becomes
        // RECEIPT_CORRUPT.
        val raw = storage.read() ?: return emptyList()
        return try {
            val document = json.decodeFromString<Document>(raw)
            // Owners must be distinct, and a null owner also counts as one owner, so at most one
            // ownerless record can exist.
            require(document.version == 1 && document.records.map { it.owner }.distinct().size == document.records.size)
            document.records.onEach(::validate)
        } catch (e: Exception) {
            error("RECEIPT_CORRUPT")
        }
    }

    private fun write(records: List<Record>, value: Record) {
        // The owner's earlier record, if any, is dropped and the new one is appended last.
        val merged = records.filterNot { it.owner == value.owner } + value
        storage.writeDurably(json.encodeToString(Document(1, merged)))
    }

    private fun validate(value: Record) {
        require(
            value.version == 1 && PickupPendingCodec.uuid(value.key) &&
                (value.owner == null || PickupPendingCodec.uuid(value.owner)),
        )
        val receipt = value.receipt()
        // Rebuilds the minimal protocol payload and runs it through PickupRecoveryProtocol.decode,
        // so a stored receipt must be one that decoder accepts; pickupCode is only sent for
        // non-terminal statuses.
        PickupRecoveryProtocol.decode(
            buildJsonObject {
                put("apiVersion", "v1")
                put(
                    "order",
                    buildJsonObject {
                        put("publicId", receipt.publicID)
                        put("location", receipt.location.wireValue)
                        put("status", receipt.status.wireValue)
                        put("expiresAt", receipt.expiresAt)
                        put("itemCount", receipt.itemCount)
                        put("totalCop", receipt.totalCop)
                    },
                )
                if (!receipt.status.isTerminal) put("pickupCode", receipt.pickupCode)
            }.toString().encodeToByteArray(),
        )
        val encodedDiscount = receipt.promotion
        // A promotion must decode to a total equal to the receipt's totalCop.
        require(
            encodedDiscount == null ||
                PromotionQuote.decode(encodedDiscount).total == receipt.totalCop,
        )
        // Called only as a check; the parsed value is unused.
        parseUtc(receipt.updatedAt)
        if (receipt.status.isTerminal) {
            require(
                receipt.pickupCode == null && receipt.trackingToken == null &&
                    receipt.terminalSummaryExpiresAt != null,
            )
            parseUtc(receipt.terminalSummaryExpiresAt)
        } else {
            // An active receipt needs a 43-character tracking token of letters, digits, underscore
            // or hyphen, and no terminal expiry.
            require(
                receipt.trackingToken?.matches(Regex("[A-Za-z0-9_-]{43}")) == true &&
                    receipt.terminalSummaryExpiresAt == null,
            )
        }
    }
}
