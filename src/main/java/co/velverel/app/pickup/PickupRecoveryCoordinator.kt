/*
 * Places or recovers a pickup order so that each attempt is written to the journal and marked
 * uncertain before it goes to the transport, and the receipt is stored before the journal entry is
 * finished. Every public call runs through exclusive, which holds one mutex shared by all
 * instances, switches to the dispatcher and turns journal failures into outcomes. execute captures
 * the session, then loads, prepares or reuses the attempt, sends it, checks any promotion quote,
 * saves the receipt, clears the cart and finishes the journal. Each storage step runs inside
 * session.withCurrent(before), and a false result becomes SESSION_INVALID. Cooldown state lives in
 * the companion, so it is shared across instances.
 */
package co.velverel.app.pickup

import co.velverel.app.promotions.PromotionQuote
import co.velverel.app.promotions.promotionRejections
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * nowMillis is the clock for cooldown checks and deadlines, and tests can replace it.
 */
class PickupRecoveryCoordinator(
    private val journal: PickupPendingJournal,
    private val session: PickupRecoverySessionPort,
    private val transport: PickupRecoveryTransport,
    private val receipt: PickupRecoveryReceiptPort,
    private val cart: PickupRecoveryCartPort,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * Holds the rejection code from the last execute that returned PROMOTION_REJECTED. Every
     * execute resets it to null, but inspect leaves it unchanged.
     */
    var promotionRejection: String? = null
        private set

    /**
     * Read-only. If withCurrent does not run its block, result keeps its SESSION_INVALID default,
     * so the Boolean that withCurrent returns is not needed here.
     */
    suspend fun inspect(): PickupRecoveryOutcome =
        exclusive {
            val before = capture() ?: return@exclusive PickupRecoveryOutcome.SESSION_INVALID
            var result: PickupRecoveryOutcome = PickupRecoveryOutcome.SESSION_INVALID
            session.withCurrent(before) {
                result = state(journal.load(before.ownerUserID))
            }
            result
        }

    /**
     * The fingerprint is stored with the prepared attempt and later decides whether
     * clearIfUnchanged empties the cart.
     */
    suspend fun create(
        draft: PickupOrderRequest,
        cartSnapshotFingerprint: String,
    ): PickupRecoveryOutcome =
        execute(
            createDraft = draft,
            cartFingerprint = cartSnapshotFingerprint,
            recoverExisting = false,
        )

    /**
     * Resends the attempt already in the journal through transport.recover. The promotion-release
     * path is never taken here.
     */
    suspend fun recover(): PickupRecoveryOutcome =
        execute(
            createDraft = null,
            cartFingerprint = null,
            recoverExisting = true,
        )

    /**
     * Resends the attempt already in the journal through transport.create. Promotion rejections
     * can be released, as with create.
     */
    suspend fun retryOriginal(): PickupRecoveryOutcome =
        execute(
            createDraft = null,
            cartFingerprint = null,
            recoverExisting = false,
        )

    private suspend fun execute(
        createDraft: PickupOrderRequest?,
        cartFingerprint: String?,
        recoverExisting: Boolean,
    ): PickupRecoveryOutcome =
        exclusive {
            promotionRejection = null
            val before = capture() ?: return@exclusive PickupRecoveryOutcome.SESSION_INVALID
            var loaded: PickupJournalLoad? = null
            val authenticated = session.withCurrent(before) {
                loaded = journal.load(before.ownerUserID)
            }
            if (!authenticated) return@exclusive PickupRecoveryOutcome.SESSION_INVALID
            val pending = loaded
            // With no pending attempt, only a create against an Empty journal goes on. For
            // example, recover on Empty returns EMPTY, and create on LegacyPending returns LEGACY.
            if (pending !is PickupJournalLoad.Pending) {
                if (createDraft == null || pending != PickupJournalLoad.Empty) {
                    return@exclusive state(pending!!)
                }
            }
            // A create is refused while an attempt is pending, so the journal holds at most one
            // attempt at a time.
            if (createDraft != null && pending is PickupJournalLoad.Pending) {
                return@exclusive PickupRecoveryOutcome.PENDING
            }
            val activePendingKey =
                (pending as? PickupJournalLoad.Pending)?.attempt?.request?.idempotencyKey
            // Only the key that was rate-limited is blocked. A create has no pending key, so it
            // matches only while cooldownKey is null, and then cooldownUntil is 0.
            if (activePendingKey == cooldownKey && nowMillis() < cooldownUntil) {
                return@exclusive PickupRecoveryOutcome.RATE_LIMITED
            }
            if (createDraft != null && !validDraft(createDraft)) {
                return@exclusive PickupRecoveryOutcome.INVALID_REQUEST
            }

            var uncertain: PendingPickupAttempt? = null
            // The attempt is marked uncertain before any network call. The attempt that
            // markUncertain returns, not the prepared one, is the one sent and saved later.
            val prepared = session.withCurrent(before) {
                val attempt = if (createDraft != null) {
                    journal.prepare(
                        request = createDraft,
                        ownerUserID = before.ownerUserID,
                        cartSnapshotFingerprint = cartFingerprint!!,
                    )
                } else {
                    (pending as PickupJournalLoad.Pending).attempt
                }
                uncertain = journal.markUncertain(
                    attempt.request.idempotencyKey,
                    before.ownerUserID,
                )
            }
            if (!prepared) return@exclusive PickupRecoveryOutcome.SESSION_INVALID
            val attempt = uncertain!!
            coroutineContext.ensureActive()

            // An empty block is a bare session check, made just before the network call.
            val responseReceived = session.withCurrent(before) {}
            if (!responseReceived) return@exclusive PickupRecoveryOutcome.SESSION_INVALID
            val summary = try {
                if (recoverExisting) {
                    transport.recover(attempt, before)
                } else {
                    transport.create(attempt, before)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (failure: PickupRecoveryFailure) {
                // The session is checked again, so no outcome other than SESSION_INVALID is
                // reported for a session that has changed.
                val stillCurrent = session.withCurrent(before) {}
                if (!stillCurrent) return@exclusive PickupRecoveryOutcome.SESSION_INVALID
                return@exclusive when (failure.reason) {
                    PickupRecoveryFailure.Reason.NOT_AVAILABLE ->
                        PickupRecoveryOutcome.NOT_AVAILABLE

                    PickupRecoveryFailure.Reason.RATE_LIMITED -> {
                        // The wait is at least one second. For example, retryAfterMillis 0 at now
                        // 5_000 gives a cooldownUntil of 6_000. A sum that would overflow is
                        // clamped to Long.MAX_VALUE.
                        val delay = failure.retryAfterMillis.coerceAtLeast(1_000L)
                        val now = nowMillis()
                        cooldownKey = attempt.request.idempotencyKey
                        cooldownUntil = if (now <= Long.MAX_VALUE - delay) {
                            now + delay
                        } else {
                            Long.MAX_VALUE
                        }
                        PickupRecoveryOutcome.RATE_LIMITED
                    }

                    PickupRecoveryFailure.Reason.PROMOTION_REJECTED ->
                        if (
                            !recoverExisting &&
                            attempt.request.promotion != null &&
                            failure.rejectionCode in promotionRejections
                        ) {
                            val released = session.withCurrent(before) {
                                journal.releaseRejectedPromotion(
                                    expectedKey = attempt.request.idempotencyKey,
                                    ownerUserID = before.ownerUserID,
                                    code = requireNotNull(failure.rejectionCode),
                                )
                            }
                            if (!released) return@exclusive PickupRecoveryOutcome.SESSION_INVALID
                            promotionRejection = failure.rejectionCode
                            PickupRecoveryOutcome.PROMOTION_REJECTED
                        } else {
                            PickupRecoveryOutcome.PENDING
                        }

                    PickupRecoveryFailure.Reason.SESSION_INVALID ->
                        PickupRecoveryOutcome.SESSION_INVALID

                    else ->
                        PickupRecoveryOutcome.PENDING
                }
            } catch (_: Exception) {
                // Any other transport error leaves the attempt marked uncertain in the journal. It
                // reports PENDING while the session still matches.
                return@exclusive if (session.withCurrent(before) {}) {
                    PickupRecoveryOutcome.PENDING
                } else {
                    PickupRecoveryOutcome.SESSION_INVALID
                }
            }
            val quoted = attempt.request.promotion
            // A quoted total must match the server total. For example, a quote of 45_000 against a
            // totalCop of 47_000 returns PENDING, and no receipt is saved.
            val mismatchedQuote =
                quoted != null && PromotionQuote.decode(quoted).total != summary.totalCop
            if (mismatchedQuote) return@exclusive PickupRecoveryOutcome.PENDING
            coroutineContext.ensureActive()

            // The receipt is stored before the cart is cleared and the journal is finished, so a
            // completed order always has a saved receipt first.
            val receiptSaved = session.withCurrent(before) {
                receipt.saveDurably(attempt, summary)
            }
            if (!receiptSaved) return@exclusive PickupRecoveryOutcome.SESSION_INVALID
            // Revalidate the session after the receipt is stored.
            val receiptStillCurrent = session.withCurrent(before) {}
            if (!receiptStillCurrent) return@exclusive PickupRecoveryOutcome.SESSION_INVALID
            // The cart is emptied only when its fingerprint still equals the one taken at create.
            // The result is not checked.
            cart.clearIfUnchanged(attempt.cartSnapshotFingerprint)
            coroutineContext.ensureActive()
            try {
                val acknowledged = session.withCurrent(before) {
                    // The callback saves the receipt again for the attempt the journal hands it.
                    // Its final session check supplies the callback's Boolean result.
                    journal.finishAfterReceiptSaved(
                        expectedKey = attempt.request.idempotencyKey,
                        ownerUserID = before.ownerUserID,
                    ) {
                        receipt.saveDurably(it, summary)
                        session.withCurrent(before) {}
                    }
                }
                if (!acknowledged) return@exclusive PickupRecoveryOutcome.SESSION_INVALID
            } catch (failure: PickupJournalFailure) {
                // A journal failure here is rethrown only if the session still matches, and
                // exclusive then maps it to an outcome.
                val stillCurrent = session.withCurrent(before) {}
                if (!stillCurrent) return@exclusive PickupRecoveryOutcome.SESSION_INVALID
                throw failure
            }
            // Success clears the cooldown only when it belongs to this attempt's key.
            if (cooldownKey == attempt.request.idempotencyKey) {
                cooldownKey = null
                cooldownUntil = 0L
            }
            PickupRecoveryOutcome.COMPLETED
        }

    // A session with neither owner nor token passes as is; otherwise both must be valid.
    private fun capture(): PickupRecoverySession? =
        try {
            // The owner must pass PickupPendingCodec.uuid. Any exception from session.capture
            // yields null, which callers report as SESSION_INVALID.
            session.capture().takeIf {
                (it.ownerUserID == null && it.accessToken == null) ||
                    (
                        it.ownerUserID != null &&
                            PickupPendingCodec.uuid(it.ownerUserID) &&
                            !it.accessToken.isNullOrBlank()
                        )
            }
        } catch (_: Exception) {
            null
        }

    /**
     * Maps a journal load to the matching outcome without changing any state.
     */
    private fun state(load: PickupJournalLoad): PickupRecoveryOutcome =
        when (load) {
            PickupJournalLoad.Empty -> PickupRecoveryOutcome.EMPTY
            PickupJournalLoad.OtherIdentity -> PickupRecoveryOutcome.OTHER_IDENTITY
            PickupJournalLoad.LegacyPending -> PickupRecoveryOutcome.LEGACY
            is PickupJournalLoad.Pending -> PickupRecoveryOutcome.PENDING
        }

    // Runs one action at a time across all coordinators; a concurrent caller gets BUSY.
    private suspend fun exclusive(
        operation: suspend () -> PickupRecoveryOutcome,
    ): PickupRecoveryOutcome {
        // tryLock never waits. The lock is taken before the dispatcher switch and released in
        // finally on every path, including cancellation.
        if (!actions.tryLock()) return PickupRecoveryOutcome.BUSY
        return try {
            withContext(dispatcher) { operation() }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (journalFailure: PickupJournalFailure) {
            when (journalFailure.reason) {
                // OCCUPIED and ATTEMPT_MISMATCH leave an attempt in the journal, so they report
                // PENDING.
                PickupJournalFailure.Reason.CORRUPT -> PickupRecoveryOutcome.CORRUPT
                PickupJournalFailure.Reason.INVALID_INPUT ->
                    PickupRecoveryOutcome.INVALID_REQUEST

                PickupJournalFailure.Reason.IDENTITY_MISMATCH ->
                    PickupRecoveryOutcome.OTHER_IDENTITY

                PickupJournalFailure.Reason.OCCUPIED,
                PickupJournalFailure.Reason.ATTEMPT_MISMATCH,
                ->
                    PickupRecoveryOutcome.PENDING

                else ->
                    PickupRecoveryOutcome.STORAGE_ERROR
            }
        } catch (_: Exception) {
            // Any other exception, including the non-null assertions failing, becomes
            // STORAGE_ERROR.
            PickupRecoveryOutcome.STORAGE_ERROR
        } finally {
            actions.unlock()
        }
    }

    private companion object {
        /**
         * Companion members are shared by every instance. A cooldown set by one coordinator
         * therefore applies to the others, and the cooldown fields are only touched while actions
         * is held.
         */
        val actions = Mutex()
        var cooldownKey: String? = null
        var cooldownUntil = 0L
    }
}
