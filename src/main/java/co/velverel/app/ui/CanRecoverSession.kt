/*
 * Reports whether the customer session can be recovered by delegating to canRecover.
 */
package co.velverel.app.ui

import co.velverel.app.identity.CustomerSession

internal fun canRecoverSession(customerSession: CustomerSession): Boolean {
    return customerSession.canRecover()
}
