/*
 * Saves, loads and deletes one session string. `scopeKey` defaults to the storage instance, and
 * `loadStrict` defaults to `load`.
 */
package co.velverel.app.identity

interface CustomerSessionStorage {
    val scopeKey: Any get() = this
    fun save(value: String)
    fun load(): String?
    fun loadStrict(): String? = load()
    fun delete()
}
