/*
 * Keeps one cart document string in a private SharedPreferences file, running each read and write
 * on the IO dispatcher. save writes synchronously and fails loudly. recover stores a copy under a
 * separate time-stamped key.
 */
package co.velverel.app.cart

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** SharedPreferences persistence kept off the main thread for every operation. */
class SharedPreferencesCartPersistence(context: Context) : CartPersistence {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    override suspend fun load(): String? =
        withContext(Dispatchers.IO) { preferences.getString(DOCUMENT_KEY, null) }

    override suspend fun save(document: String) {
        withContext(Dispatchers.IO) {
            // commit returns whether the write succeeded. A false result throws
            // IllegalStateException with "write failed".
            check(preferences.edit().putString(DOCUMENT_KEY, document).commit()) {
                "write failed"
            }
        }
    }

    override suspend fun recover(document: String) {
        withContext(Dispatchers.IO) {
            // Each call uses a new key built from the current milliseconds. apply queues the write
            // without reporting failure.
            preferences.edit()
                .putString("recovery-${System.currentTimeMillis()}", document)
                .apply()
        }
    }

    private companion object {
        const val PREFERENCE_NAME = "co.velverel.cart.v1"
        const val DOCUMENT_KEY = "document"
    }
}
