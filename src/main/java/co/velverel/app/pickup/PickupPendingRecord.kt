/*
 * The three stored states the journal decodes: nothing, a legacy string, or an attempt.
 */
package co.velverel.app.pickup

internal sealed class PickupPendingRecord {
    data object Empty : PickupPendingRecord()
    class Legacy(val original: String) : PickupPendingRecord()
    class V2(val attempt: PendingPickupAttempt) : PickupPendingRecord()
}
