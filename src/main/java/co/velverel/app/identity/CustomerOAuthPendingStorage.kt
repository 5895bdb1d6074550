/*
 * Abstracts storage of a single optional string value.
 */
package co.velverel.app.identity

/** Storage for an in-progress sign-in value. */
interface CustomerOAuthPendingStorage {
    fun load(): String?
    fun save(value: String)
    fun delete()
}
