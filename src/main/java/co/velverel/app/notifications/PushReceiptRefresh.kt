/*
 * Exposes the push receipt refresh as a top-level function.
 */
package co.velverel.app.notifications

import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupTrackingRecord

/**
 * Applies one refresh unless the receipt is terminal or has no tracking token.
 * The caller supplies the refresh call.
 */
internal suspend fun refreshPushReceipt(
    receipt: PickupReceipt,
    refresh: suspend (PickupReceipt) -> PickupTrackingRecord,
): PickupReceipt {
    if (receipt.status.isTerminal || receipt.trackingToken == null) return receipt
    // Refresh runs once here, and its record is handed to the receipt's applying.
    return receipt.applying(refresh(receipt))
}
