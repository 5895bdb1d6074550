/*
 * Bundles pickup privacy policies, a saved flag and the pickup recovery session together.
 */
package co.velverel.app.identity

import co.velverel.app.pickup.PickupPrivacyPolicy
import co.velverel.app.pickup.PickupRecoverySession

data class AccountOrderPrivacy(
    val policies: List<PickupPrivacyPolicy>,
    val saved: Boolean,
    val session: PickupRecoverySession,
)
