package co.velverel.app.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AppConfigurationTest {
    @Test
    fun acceptsHttpsAndLocalHttpOnlyWhenAllowed() {
        val remote = AppConfiguration.load(" https://shop.example ", " sb_publishable_abc ", false)
        assertEquals("shop.example", remote.baseUrl.host)
        assertEquals("sb_publishable_abc", remote.publishableKey)
        assertEquals(54321, AppConfiguration.load("http://127.0.0.1:54321", "sb_publishable_x", true).baseUrl.port)
        assertThrows(AppConfigurationException.InsecureUrl::class.java) {
            AppConfiguration.load("http://127.0.0.1:54321", "sb_publishable_x", false)
        }
        assertThrows(AppConfigurationException.InsecureUrl::class.java) {
            AppConfiguration.load("http://shop.example", "sb_publishable_x", true)
        }
    }

    @Test
    fun rejectsUrlsWithoutHostAndKeysThatAreNotPublishable() {
        assertThrows(AppConfigurationException.InvalidUrl::class.java) {
            AppConfiguration.load("/rest/v1", "sb_publishable_x", false)
        }
        // A key without the publishable prefix, a secret key, and one that has the prefix but
        // contains service_role must each fail.
        listOf("YOUR_SUPABASE_PUBLISHABLE_KEY", "sb_secret_x", "sb_publishable_service_role").forEach { key ->
            assertThrows(AppConfigurationException.InvalidPublishableKey::class.java) {
                AppConfiguration.load("https://shop.example", key, false)
            }
        }
    }
}
