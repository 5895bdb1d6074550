/*
 * Looks up the stored pickup receipt for a push target, giving null when no push controller is
 * passed.
 */
package co.velverel.app.ui

import co.velverel.app.notifications.PickupPushController
import co.velverel.app.notifications.PickupPushTarget
import co.velverel.app.pickup.PickupReceipt

internal fun storedReceipt(
    push: PickupPushController?,
    target: PickupPushTarget,
): PickupReceipt? = push?.receiptFor(target)
