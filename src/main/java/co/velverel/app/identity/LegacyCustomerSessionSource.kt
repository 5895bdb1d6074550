/*
 * Older session store that is read when the current store is empty, then deleted.
 */
package co.velverel.app.identity

interface LegacyCustomerSessionSource {
    fun loadStrict(): String?
    fun deleteChecked()
}
