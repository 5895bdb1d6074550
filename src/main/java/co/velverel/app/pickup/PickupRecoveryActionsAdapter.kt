/*
 * The recovery actions the pickup screens use. With a coordinator every action goes to it; without
 * one, recovery is disabled and every action only reports whether the journal still holds an
 * attempt, so the screens keep a saved request in view.
 */
package co.velverel.app.pickup

class PickupRecoveryActionsAdapter(
    private val journal: PickupPendingJournal,
    private val coordinator: PickupRecoveryCoordinator?,
) : PickupRecoveryActions {
    override val enabled: Boolean get() = coordinator != null
    override val promotionRejection: String? get() = coordinator?.promotionRejection

    override suspend fun inspect(): PickupRecoveryOutcome = coordinator?.inspect() ?: try {
        when (journal.load(null)) {
            PickupJournalLoad.Empty -> PickupRecoveryOutcome.EMPTY
            PickupJournalLoad.LegacyPending -> PickupRecoveryOutcome.LEGACY
            else -> PickupRecoveryOutcome.PENDING
        }
    } catch (_: Exception) {
        PickupRecoveryOutcome.STORAGE_ERROR
    }

    override suspend fun create(request: PickupOrderRequest, fingerprint: String): PickupRecoveryOutcome =
        coordinator?.create(request, fingerprint) ?: inspect()

    override suspend fun retryOriginal(): PickupRecoveryOutcome = coordinator?.retryOriginal() ?: inspect()

    override suspend fun recover(): PickupRecoveryOutcome = coordinator?.recover() ?: inspect()
}
