/*
 * Snapshot of a pending pickup request and its recovery data. toString reveals none of it.
 */
package co.velverel.app.pickup

import java.util.ArrayList
import java.util.Collections

class PendingPickupAttempt(
    request: PickupOrderRequest,
    val recoveryToken: String,
    val ownerUserID: String?,
    val state: PickupPendingState,
    val cartSnapshotFingerprint: String,
) {
    /**
     * Copies the items into an unmodifiable list, so later changes to the caller's list never
     * reach this snapshot.
     */
    val request = request.copy(items = Collections.unmodifiableList(ArrayList(request.items)))

    override fun toString(): String = "PendingPickupAttempt(redacted)"

    internal fun uncertain() = PendingPickupAttempt(
        request, recoveryToken, ownerUserID,
        PickupPendingState.UNCERTAIN, cartSnapshotFingerprint,
    )
}
