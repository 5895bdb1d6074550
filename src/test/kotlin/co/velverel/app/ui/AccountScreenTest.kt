/*
 * Drives CustomerIdentityScreen through the Compose test rule against a StubServer. The in-memory
 * keystore provider is installed first, so the session and pending-sign-in storages can keep their
 * secrets under Robolectric. Sign-in goes through CustomerOAuthCoordinator, whose browser step is
 * an object that follows the authorize URL for only one hop. One test covers consent, sign-in and
 * sign-out. The other signs in directly, places a pickup order and runs an update check, then
 * checks the history, a privacy request, the saved authorization and the update banner on screen.
 */
package co.velverel.app.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import co.velverel.app.BuildConfig
import co.velverel.app.VelveRelApplication
import co.velverel.app.identity.*
import co.velverel.app.pickup.PickupOrderClient
import co.velverel.app.pickup.pickupRequest
import co.velverel.stubs.AndroidKeyStoreStandIn
import co.velverel.stubs.LOCAL_CUSTOMER_ID
import co.velverel.stubs.LOCAL_CUSTOMER_NAME
import co.velverel.stubs.StubServer
import co.velverel.stubs.UpdateSite
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * The provider is installed while the test instance is built, ahead of the keystore-backed
     * storages below, because property initializers run from top to bottom. stop() removes it
     * again.
     */
    private val server = StubServer(0).start().also { AndroidKeyStoreStandIn.install() }
    private val app = RuntimeEnvironment.getApplication() as VelveRelApplication
    private val key = BuildConfig.SUPABASE_PUBLISHABLE_KEY
    private val oauth = SupabaseOAuthClient(server.baseUrl, key)
    /**
     * The session renews its tokens through the same OAuth client the coordinator uses.
     */
    private val session = CustomerSession(KeystoreCustomerSessionStorage(app)).also { it.refreshToken = oauth::refresh }

    /** The browser's part: opens the authorize URL and hands back where it redirects. */
    private val browser = object : CustomerOAuthPresenting {
        // Redirects are turned off, so the first response's Location header, the redirect target,
        // is returned to the coordinator instead of being loaded.
        override suspend fun authenticate(url: String, callbackScheme: String): String = withContext(Dispatchers.IO) {
            (URL(url).openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location") }
        }
    }
    private val coordinator = CustomerOAuthCoordinator(oauth, session, browser, CustomerOAuthPendingStore(KeystoreCustomerOAuthPendingStorage(app)), "co.velverel.app://auth/callback")

    @After
    fun stop() {
        server.stop()
        AndroidKeyStoreStandIn.remove()
    }

    /**
     * Waits up to 30 seconds for any node whose text contains the given text. waitUntil throws if
     * it never appears.
     */
    private fun await(text: String) = rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        await(text)
        // The screen scrolls, so the node is brought into view before the click.
        rule.onNodeWithText(text, substring = true).performScrollTo().performClick()
    }

    /**
     * Every argument is fixed except onOpenOrders, which lets the second test see that the orders
     * button fired.
     */
    private fun screen(onOpenOrders: () -> Unit = {}) = rule.setContent {
        CustomerIdentityScreen(
            {}, session, false, coordinator, CustomerPickupHistoryClient(server.baseUrl, key, session),
            CustomerPrivacyAuthorizationClient(server.baseUrl, key, session), CustomerPrivacyRequestClient(server.baseUrl, key, session),
            null, null, onOpenOrders, {}, {}, false, 0, {}, app.push, app.updates,
        )
    }

    @Test
    fun signInAsksTheAccountConsentOnceThenSignOutEndsTheSession() {
        screen()
        click("Crear cuenta o iniciar sesión")
        click("He leído el aviso")
        click("Aceptar y continuar")
        await(LOCAL_CUSTOMER_NAME)
        await("Aún no tienes recogidas.")
        assertEquals(LOCAL_CUSTOMER_ID, session.capture().ownerUserID)
        click("Cerrar sesión")
        await("Crear cuenta o iniciar sesión")
        assertNull(session.capture().ownerUserID)
        // Consent is kept by the account: the next sign-in needs no second acceptance.
        click("Crear cuenta o iniciar sesión")
        await(LOCAL_CUSTOMER_NAME)
    }

    @Test
    fun accountShowsHistoryAndTakesPrivacyRequestsAuthorizationAndAnUpdateCheck() {
        runBlocking { coordinator.signIn(CustomerOAuthProvider.GOOGLE) }
        // The order is sent with the signed-in session, so it is recorded under this customer and
        // shows up in the screen's history.
        val order = runBlocking { PickupOrderClient(URI(server.baseUrl), key, customerSession = session).submit(pickupRequest()) }
        // The update site is started just for this test and stopped in finally, because stop()
        // only stops the API server.
        val site = UpdateSite().start().apply { publish(44, "1.0.29") }
        var ordersOpened = false
        try {
            screen { ordersOpened = true }
            await(order.publicID)
            click(CustomerPrivacyRight.ACCESS.label)
            await("recibida")
            click("He leído los avisos")
            click("Autorizar")
            await("Tu autorización está guardada")
            await("Avisos de pedidos")
            await("Versión instalada")
            click("Comprobar ahora")
            await("Hay una nueva versión")
            click("Ver mis pedidos con fotos")
            assertTrue(ordersOpened)
        } finally {
            site.stop()
        }
    }
}
