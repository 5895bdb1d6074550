/*
 * Persists one dismissal as a version code paired with a deadline in milliseconds.
 */
package co.velverel.app.updates

interface UpdateDismissalStore {
    fun read(): Pair<Int, Long>?

    fun save(version: Int, until: Long)
}
