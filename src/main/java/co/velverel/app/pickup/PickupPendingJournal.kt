/*
 * Holds at most one durable pending pickup attempt and guards its lifecycle. Every public
 * operation takes processLock, reads the record through readRecord, checks it against the caller's
 * key and owner, and then writes the next record. readRecord merges the stored value with any
 * legacy original. An attempt starts in prepare and may pass through markUncertain. Only
 * finishAfterReceiptSaved or releaseRejectedPromotion clear it. Failures surface as
 * PickupJournalFailure with a reason.
 */
package co.velverel.app.pickup

import co.velverel.app.promotions.promotionRejections
import java.security.SecureRandom
import java.util.UUID
import kotlin.io.encoding.Base64

class PickupPendingJournal(
    private val storage: PickupPendingStorage,
    private val legacy: PickupLegacyPendingSource = PickupLegacyPendingSource { null },
) {
    // A V2 record owned by someone else yields OtherIdentity instead of an error. Null against a
    // non-null owner also counts as someone else.
    fun load(ownerUserID: String?): PickupJournalLoad = synchronized(processLock) {
        ownerUserID.validateOwner()
        when (val record = readRecord()) {
            PickupPendingRecord.Empty -> PickupJournalLoad.Empty
            is PickupPendingRecord.Legacy -> PickupJournalLoad.LegacyPending
            is PickupPendingRecord.V2 ->
                if (record.attempt.ownerUserID == ownerUserID) {
                    PickupJournalLoad.Pending(record.attempt)
                } else {
                    PickupJournalLoad.OtherIdentity
                }
        }
    }

    fun prepare(
        request: PickupOrderRequest,
        ownerUserID: String?,
        cartSnapshotFingerprint: String,
    ): PendingPickupAttempt = synchronized(processLock) {
        // Occupancy is checked before the owner, so an occupied journal reports OCCUPIED even for
        // a malformed owner. A stored legacy record also counts as occupied.
        if (readRecord() !is PickupPendingRecord.Empty) {
            fail(PickupJournalFailure.Reason.OCCUPIED)
        }
        ownerUserID.validateOwner()
        // Each secret is 32 random bytes in unpadded base64url, which is 43 characters. The
        // receipt token is redrawn until it differs from the request secret.
        val secret = newSecret()
        var receipt = newSecret()
        while (receipt == secret) {
            receipt = newSecret()
        }
        // The caller's idempotencyKey and secret are replaced. Later calls must pass this new key
        // as expectedKey.
        val attempt = PendingPickupAttempt(
            request = request.copy(idempotencyKey = UUID.randomUUID().toString(), trackingToken = secret),
            recoveryToken = receipt,
            ownerUserID = ownerUserID,
            state = PickupPendingState.PREPARED,
            cartSnapshotFingerprint = cartSnapshotFingerprint,
        )
        // The codec check runs before any write, so a rejected attempt leaves storage untouched.
        if (!PickupPendingCodec.valid(attempt)) {
            fail(PickupJournalFailure.Reason.INVALID_INPUT)
        }
        writeRecord(PickupPendingRecord.V2(attempt))
        attempt
    }

    fun markUncertain(expectedKey: String, ownerUserID: String?): PendingPickupAttempt =
        synchronized(processLock) {
            val attempt = expected(expectedKey, ownerUserID).uncertain()
            writeRecord(PickupPendingRecord.V2(attempt))
            attempt
        }

    fun finishAfterReceiptSaved(
        expectedKey: String,
        ownerUserID: String?,
        persistReceipt: (PendingPickupAttempt) -> Boolean,
    ) {
        synchronized(processLock) {
            val attempt = expected(expectedKey, ownerUserID)
            // The callback runs inside the lock. A thrown exception counts as false, so the record
            // stays in place.
            val saved = try {
                persistReceipt(attempt)
            } catch (e: Exception) {
                false
            }
            if (!saved) {
                fail(PickupJournalFailure.Reason.RECEIPT_NOT_SAVED)
            }
            // The record is re-checked after the callback, so the clear applies only if the same
            // attempt is still stored.
            expected(expectedKey, ownerUserID)
            writeRecord(PickupPendingRecord.Empty)
        }
    }

    // Clears the pending attempt only when it carries a promotion and the
    // code is one of the known promotion rejections.
    internal fun releaseRejectedPromotion(
        expectedKey: String,
        ownerUserID: String?,
        code: String,
    ) {
        synchronized(processLock) {
            val attempt = expected(expectedKey, ownerUserID)
            // A failed require throws IllegalArgumentException, not PickupJournalFailure, and the
            // record stays unchanged.
            require(attempt.request.promotion != null && code in promotionRejections)
            writeRecord(PickupPendingRecord.Empty)
        }
    }

    fun importLegacy() {
        synchronized(processLock) {
            when (val record = readRecord()) {
                is PickupPendingRecord.Legacy -> writeRecord(record)
                PickupPendingRecord.Empty -> Unit
                is PickupPendingRecord.V2 -> fail(PickupJournalFailure.Reason.OCCUPIED)
            }
        }
    }

    // An empty or legacy record gives ATTEMPT_MISMATCH. The owner is compared before the key, so a
    // wrong owner gives IDENTITY_MISMATCH.
    private fun expected(key: String, owner: String?): PendingPickupAttempt {
        owner.validateOwner()
        val attempt = (readRecord() as? PickupPendingRecord.V2)?.attempt
            ?: fail(PickupJournalFailure.Reason.ATTEMPT_MISMATCH)
        if (attempt.ownerUserID != owner) fail(PickupJournalFailure.Reason.IDENTITY_MISMATCH)
        if (attempt.request.idempotencyKey != key) fail(PickupJournalFailure.Reason.ATTEMPT_MISMATCH)
        return attempt
    }

    private fun readRecord(): PickupPendingRecord {
        val encoded = try {
            storage.read()
        } catch (e: Exception) {
            fail(PickupJournalFailure.Reason.STORAGE)
        }
        val migration = try {
            legacy.readOriginal()
        } catch (e: Exception) {
            fail(PickupJournalFailure.Reason.STORAGE)
        }
        // A null read means Empty.
        val current = encoded?.let(PickupPendingCodec::decode) ?: PickupPendingRecord.Empty
        if (migration == null) return current
        PickupPendingCodec.validateLegacy(migration)
        // With a legacy original present, Empty becomes Legacy and a matching stored Legacy is
        // kept. A differing Legacy or any V2 record fails as CORRUPT.
        return when (current) {
            PickupPendingRecord.Empty -> PickupPendingRecord.Legacy(migration)
            is PickupPendingRecord.Legacy ->
                if (current.original == migration) current
                else fail(PickupJournalFailure.Reason.CORRUPT)
            is PickupPendingRecord.V2 ->
                fail(PickupJournalFailure.Reason.CORRUPT)
        }
    }

    private fun writeRecord(record: PickupPendingRecord) {
        try {
            storage.writeDurably(PickupPendingCodec.encode(record))
        } catch (e: Exception) {
            fail(PickupJournalFailure.Reason.STORAGE)
        }
    }

    // A null owner is allowed. A non-null owner must pass the codec's UUID check.
    private fun String?.validateOwner() {
        if (this != null && !PickupPendingCodec.uuid(this)) {
            fail(PickupJournalFailure.Reason.INVALID_INPUT)
        }
    }

    private fun newSecret(): String {
        return Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).encode(
            ByteArray(32).also { SecureRandom().nextBytes(it) },
        )
    }

    private companion object {
        // Shared across journal instances so read-decide-write sequences are
        // serialized within the process.
        val processLock = Any()
    }
}

/**
 * Returns Nothing, so it can end an elvis expression without a cast.
 */
internal fun fail(reason: PickupJournalFailure.Reason): Nothing =
    throw PickupJournalFailure(reason)
