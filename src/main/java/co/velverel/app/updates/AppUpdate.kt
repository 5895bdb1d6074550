/*
 * Holds the addresses of the update manifest and the download pages.
 */
package co.velverel.app.updates

const val UPDATE_MANIFEST_URL = "https://app.example/downloads/android/latest.json"

const val OFFICIAL_DOWNLOAD_PAGE = "https://app.example/app#descargas"

private const val LEGACY_DOWNLOAD_PAGE = "https://legacy-site.example/app#descargas"
