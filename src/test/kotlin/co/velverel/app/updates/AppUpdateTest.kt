/*
 * Checks the application's update service against a local UpdateSite: the banner for a newer
 * release, a postponement that outlasts a new instance, releases ignored as older or incompatible,
 * an automatic check versus a forced one, failure reporting, and the strict parsing of the release
 * manifest.
 */
package co.velverel.app.updates

import co.velverel.app.VelveRelApplication
import co.velverel.stubs.UpdateSite
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val site = UpdateSite().start()
    private fun updates() = (RuntimeEnvironment.getApplication() as VelveRelApplication).updates

    @After
    fun stop() = site.stop()

    @Test
    fun newerReleaseShowsBannerUntilPostponed() = runBlocking {
        site.publish(44, "1.0.29")
        val updates = updates().apply { check() }
        assertEquals(44, updates.ui.value.release?.versionCode)
        assertTrue(updates.ui.value.bannerVisible)
        updates.postpone()
        assertFalse(updates.ui.value.bannerVisible)
        // A new instance built for the same application still finds release 44 but keeps the
        // banner hidden, so the postponement was stored.
        val restarted = androidAppUpdates(RuntimeEnvironment.getApplication()).apply { check() }
        assertEquals(44, restarted.ui.value.release?.versionCode)
        assertFalse(restarted.ui.value.bannerVisible)
    }

    @Test
    fun olderOrIncompatibleReleaseIsIgnored() = runBlocking {
        site.publish(43, "1.0.28")
        val updates = updates().apply { check() }
        assertTrue(updates.ui.value.checked)
        assertNull(updates.ui.value.release)
        // A minSdk of 99 is above the device's, so this newer release is still rejected.
        site.publish(45, "1.0.30", minSdk = 99)
        updates.check(true)
        assertNull(updates.ui.value.release)
    }

    @Test
    fun automaticCheckWaitsManualRunsAndFailureIsReported() = runBlocking {
        site.publish(44, "1.0.29")
        val updates = updates().apply { check() }
        site.publish(45, "1.0.30")
        // The automatic check does not pick up 45 this soon, whereas check(true) does.
        updates.check()
        assertEquals(44, updates.ui.value.release?.versionCode)
        updates.check(true)
        assertEquals(45, updates.ui.value.release?.versionCode)
        // With the site down, the forced check can only fail, and it sets failed.
        site.stop()
        updates.check(true)
        assertTrue(updates.ui.value.failed)
    }

    @Test
    fun manifestDecoderRejectsInconsistentData() {
        val good = """{"schemaVersion":1,"applicationId":"co.velverel.app","versionCode":44,"versionName":"1.0.29","minSdk":23,"downloadPage":"https://app-vendor-privacy.example/app#descargas"}"""
        assertEquals("https://app-vendor.example/app#descargas", AppRelease.parse(good).downloadPage)
        // Each variant changes one thing (an unknown key, a missing minSdk, another schema,
        // another applicationId, versionCode 0, minSdk 22, a pre-release name or another download
        // host), and each must throw. The raw text is the assertion message.
        listOf(
            good.replace("}", ""","extra":1}"""), good.replace(""""minSdk":23,""", ""),
            good.replace("\"schemaVersion\":1", "\"schemaVersion\":2"), good.replace("co.velverel.app", "co.other.app"),
            good.replace(":44", ":0"), good.replace(":23", ":22"), good.replace("1.0.29", "1.0.29-beta"),
            good.replace("app-vendor-privacy", "downloads"),
        ).forEach { raw -> assertThrows(raw, Exception::class.java) { AppRelease.parse(raw) } }
    }
}
