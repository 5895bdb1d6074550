/*
 * Describes the latest release. parse decodes the JSON, rejects out-of-range fields with
 * IllegalArgumentException and returns a copy whose download page is always the same single
 * address. newerThan then decides whether the release fits the installed version and SDK level.
 */
package co.velverel.app.updates

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class AppRelease(
    val schemaVersion: Int,
    val applicationId: String,
    val versionCode: Int,
    val versionName: String,
    val minSdk: Int,
    val downloadPage: String
) {
    /**
     * With installed 43 and sdk 30, versionCode 44 and minSdk 23 give true, but sdk 21 gives
     * false.
     */
    fun newerThan(installed: Int, sdk: Int): Boolean =
        versionCode > installed && minSdk <= sdk

    companion object {
        fun parse(raw: String): AppRelease {
            require(raw.length <= 16384)
            val release = Json.decodeFromString<AppRelease>(raw)
            require(release.schemaVersion == 1)
            require(release.applicationId == "co.velverel.app")
            require(release.versionCode in 1..2_100_000_000)
            require(release.minSdk in 23..100)
            // Allows two or three dot-separated groups of 1 to 3 digits, such as "2.10" or
            // "2.10.3".
            require(
                Regex("""[0-9]{1,3}\.[0-9]{1,3}(\.[0-9]{1,3})?""")
                    .matches(release.versionName)
            )
            require(
                release.downloadPage == "https://app-vendor.example/app#descargas" ||
                    release.downloadPage ==
                    "https://app-vendor-privacy.example/app#descargas"
            )
            // Both accepted pages are normalized to the canonical one.
            return release.copy(
                downloadPage = "https://app-vendor.example/app#descargas"
            )
        }
    }
}
