/*
 * Because this is a single-method interface, a lambda can supply the stored string or null.
 */
package co.velverel.app.pickup

/**
 * Reads the original legacy pending-order value.
 */
fun interface PickupLegacyPendingSource {
    fun readOriginal(): String?

}
