/*
 * Suspending load, save and recover calls for a cart held as one string.
 */
package co.velverel.app.cart

interface CartPersistence {
    suspend fun load(): String?
    suspend fun save(document: String)
    suspend fun recover(document: String)
}
