/*
 * Holds the journal's encoded record; the journal treats a null read as empty.
 */
package co.velverel.app.pickup

interface PickupPendingStorage {
    fun read(): String?

    fun writeDurably(value: String)
}
