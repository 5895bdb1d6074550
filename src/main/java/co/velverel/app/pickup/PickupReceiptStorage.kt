/*
 * Stores, loads and deletes one receipt as a single string.
 */
package co.velverel.app.pickup

interface PickupReceiptStorage {
    fun save(value: String)
    fun load(): String?
    fun delete()
}
