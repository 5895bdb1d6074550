/*
 * Builds an AppUpdateController from a fixed installed version code, the device API level, a
 * network fetch of the latest release and a dismissal store in private shared preferences. The
 * fetch runs on the IO dispatcher and reads a size-capped JSON body that AppRelease.parse
 * validates; any failed check throws.
 */
package co.velverel.app.updates

import android.content.Context
import android.os.Build
import co.velverel.app.BuildConfig
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun androidAppUpdates(context: Context): AppUpdateController {
    val preferences = context.getSharedPreferences(
        "app-update-preferences",
        Context.MODE_PRIVATE
    )
    return AppUpdateController(
        installed = BuildConfig.VERSION_CODE,
        sdk = Build.VERSION.SDK_INT,
        fetch = ::fetchOfficialRelease,
        dismissals = object : UpdateDismissalStore {
            override fun read(): Pair<Int, Long>? {
                // A stored version of 0, the getInt default when nothing was saved, makes read
                // return null.
                val version = preferences.getInt("version", 0).takeIf { it > 0 }
                    ?: return null
                return version to preferences.getLong("until", 0)
            }
            // commit writes synchronously and returns false on failure, which check turns into an
            // IllegalStateException.
            override fun save(version: Int, until: Long) =
                check(
                    preferences.edit()
                        .putInt("version", version)
                        .putLong("until", until)
                        .commit()
                )
        }
    )
}

private suspend fun fetchOfficialRelease(): AppRelease = withContext(Dispatchers.IO) {
    val connection = (URL(
        "https://app-vendor.example/downloads/android/latest.json"
    ).openConnection() as HttpURLConnection)
    try {
        // A redirect is not followed, so a 3xx response fails the status check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.setRequestProperty("Accept", "application/json")
        check(connection.responseCode == HttpURLConnection.HTTP_OK)
        check(
            connection.contentType?.substringBefore(';') == "application/json"
        )
        // Read the body with a hard size cap.
        val body = connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The limit is checked before each write: 16000 bytes held plus a 1024-byte read
                // is 17024, which is over 16384 and throws.
                check(output.size() + read <= 16384)
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        AppRelease.parse(body.toString(Charsets.UTF_8))
    } finally {
        // Runs whether reading succeeded or threw.
        connection.disconnect()
    }
}
