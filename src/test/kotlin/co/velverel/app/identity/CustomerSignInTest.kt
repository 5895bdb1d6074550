/*
 * Runs the customer OAuth sign-in flow against a StubServer with keystore-backed session and
 * pending-flow storage. AndroidKeyStoreStandIn is installed in init and removed after each test.
 * The browser object requests the authorize URL without following redirects and returns the
 * Location header, which signIn hands to CustomerOAuthCoordinator. The tests cover refresh,
 * revocation after the refresh token is spent elsewhere, callback state and expiry checks, and
 * session-bound history, privacy requests and order authorization.
 */
package co.velverel.app.identity

import android.app.Application
import co.velverel.app.pickup.KEY
import co.velverel.app.pickup.PickupOrderClient
import co.velverel.app.pickup.pickupRequest
import co.velverel.stubs.AndroidKeyStoreStandIn
import co.velverel.stubs.LOCAL_CUSTOMER_ID
import co.velverel.stubs.LOCAL_CUSTOMER_NAME
import co.velverel.stubs.StubServer
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomerSignInTest {
    private val server = StubServer(0).start()
    private val context = RuntimeEnvironment.getApplication()
    private val client = SupabaseOAuthClient(server.baseUrl, KEY)
    /**
     * Wiring refreshToken to the client lets the session refresh itself after an unauthorized
     * response.
     */
    private val session = CustomerSession(KeystoreCustomerSessionStorage(context)).also { it.refreshToken = client::refresh }

    /** The browser's part: opens the authorize URL and hands back where it redirects. */
    private val browser = object : CustomerOAuthPresenting {
        override suspend fun authenticate(url: String, callbackScheme: String): String =
            (URL(url).openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location") }
    }

    init { AndroidKeyStoreStandIn.install() }

    @After
    fun stop() {
        server.stop()
        AndroidKeyStoreStandIn.remove()
    }

    /**
     * Each call builds a new coordinator with a fresh pending store and the app's callback URI.
     */
    private suspend fun signIn(presenter: CustomerOAuthPresenting = browser) = CustomerOAuthCoordinator(
        client, session, presenter, CustomerOAuthPendingStore(KeystoreCustomerOAuthPendingStorage(context)), "co.velverel.app://auth/callback",
    ).signIn(CustomerOAuthProvider.GOOGLE)

    @Test
    fun signInThenRefreshThenARejectedRefreshRevokesTheSession() = runBlocking {
        signIn()
        val signedIn = session.capture()
        assertEquals(LOCAL_CUSTOMER_ID, signedIn.ownerUserID)
        assertEquals(LOCAL_CUSTOMER_NAME, session.displayName())
        // refreshAfterUnauthorized returns the new session, and the server maps its access token
        // to the same customer.
        val refreshed = session.refreshAfterUnauthorized(signedIn)!!
        assertEquals(LOCAL_CUSTOMER_ID, server.accessTokens[refreshed.accessToken])
        // Someone else spends the stored refresh token first (read through a second store instance).
        val stored = Json.parseToJsonElement(KeystoreCustomerSessionStorage(context).load()!!).jsonObject
        client.refresh(stored.getValue("refreshToken").jsonPrimitive.content)
        // The session's refresh token was already spent, so the refresh is rejected and the
        // session is cleared. There is then no access token, and capture fails with
        // SESSION_REVOKED.
        assertNull(session.refreshAfterUnauthorized(refreshed))
        assertNull(session.accessToken())
        assertEquals("SESSION_REVOKED", runCatching { session.capture() }.exceptionOrNull()?.message)
    }

    @Test
    fun theCallbackMustCarryTheFlowsStateBeforeItExpires() = runBlocking {
        val forged = object : CustomerOAuthPresenting {
            override suspend fun authenticate(url: String, callbackScheme: String) =
                browser.authenticate(url, callbackScheme).replace(Regex("state=[^&]+"), "state=forged")
        }
        assertSame(CustomerOAuthError.InvalidCallback, runCatching { signIn(forged) }.exceptionOrNull())
        // The failed sign-in leaves neither an owner nor a pending flow behind.
        assertNull(session.capture().ownerUserID)
        assertNull(CustomerOAuthPendingStore(KeystoreCustomerOAuthPendingStorage(context)).current())
        val flow = CustomerOAuthFlow("state", "verifier", expiresAt = 1_000)
        // Expiry is checked on its own: completing at 1001 with expiresAt 1000 fails with Expired
        // even though the state matches.
        assertSame(CustomerOAuthError.Expired, runCatching { flow.complete("co.velverel.app://auth/callback?code=c&state=state", 1_001) }.exceptionOrNull())
    }

    @Test
    fun pickupHistoryListsOnlyTheSignedInCustomersOrders() = runBlocking {
        signIn()
        val mine = PickupOrderClient(URI(server.baseUrl), KEY, customerSession = session).submit(pickupRequest())
        // An order sent without a session must not appear in the signed-in history.
        PickupOrderClient(URI(server.baseUrl), KEY).submit(pickupRequest())
        assertEquals(listOf(mine.publicID), CustomerPickupHistoryClient(server.baseUrl, KEY, session).load().map { it.publicID })
    }

    @Test
    fun aPrivacyRightRequestNeedsASession() = runBlocking {
        val requests = CustomerPrivacyRequestClient(server.baseUrl, KEY, session)
        // Before sign-in, submit fails with SessionRequired.
        assertSame(CustomerPrivacyRequestError.SessionRequired, runCatching { requests.submit(CustomerPrivacyRight.ERASURE) }.exceptionOrNull())
        signIn()
        val receipt = requests.submit(CustomerPrivacyRight.ERASURE)
        assertEquals("erasure" to "received", receipt.requestType to receipt.status)
    }

    @Test
    fun orderAuthorizationLoadsThroughARefreshAfterTheServerRejectsTheToken() = runBlocking {
        signIn()
        // Clearing the server's tokens makes the current access token unknown to the server,
        // forcing a refresh inside loadOrderAuthorization. The returned session's token is then
        // known to the server again.
        server.accessTokens.clear()
        val privacy = CustomerPrivacyAuthorizationClient(server.baseUrl, KEY, session).loadOrderAuthorization()
        assertEquals(LOCAL_CUSTOMER_ID, server.accessTokens[privacy.session.accessToken])
    }
}
