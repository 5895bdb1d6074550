/*
 * Decides whether a pickup push may be acted on by comparing the identity against the current
 * owner, receipt and target.
 */
package co.velverel.app.notifications

internal object PickupPushPolicy {
    fun canOpen(
        identity: PickupPushIdentity,
        currentOwner: String?,
        receiptId: String?,
        visible: Boolean,
        target: PickupPushTarget,
    ) = identity.enabled &&
        currentOwner != null && identity.owner == currentOwner &&
        visible && identity.confirmedPublicId == target.publicId && receiptId == target.publicId

    fun canPresent(
        identity: PickupPushIdentity,
        currentOwner: String?,
        receiptId: String?,
        active: Boolean,
        target: PickupPushTarget,
    ) = canOpen(identity, currentOwner, receiptId, active, target) &&
        identity.lastEventId != target.eventId
}
