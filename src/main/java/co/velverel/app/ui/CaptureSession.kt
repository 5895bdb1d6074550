/*
 * Captures a recovery session from the customer session, returning null whenever capture throws.
 */
package co.velverel.app.ui

import co.velverel.app.identity.CustomerSession
import co.velverel.app.pickup.PickupRecoverySession

internal fun captureSession(session: CustomerSession): PickupRecoverySession? =
    runCatching { session.capture() }.getOrNull()
