/*
 * Result of loading the pickup journal, where only Pending carries data, a PendingPickupAttempt.
 */
package co.velverel.app.pickup

sealed class PickupJournalLoad {
    data object Empty : PickupJournalLoad()
    data object LegacyPending : PickupJournalLoad()
    data object OtherIdentity : PickupJournalLoad()
    class Pending(val attempt: PendingPickupAttempt) :
        PickupJournalLoad()

}
