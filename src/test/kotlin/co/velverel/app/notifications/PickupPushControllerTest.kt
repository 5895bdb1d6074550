/*
 * Drives the application's push controller, app.push, under Robolectric against a StubServer. It
 * checks which registration the server holds and which incoming pickup and delivery messages the
 * controller accepts. Each test enables push and waits on the controller's ui flow for the
 * confirmation text before it reads server.pushRegistrations, so the server checks come after the
 * controller has reported the outcome. registration() flattens the single stored registration into
 * a revision, token and owner string, so a change in revision or owner shows up as a plain string
 * mismatch.
 */
package co.velverel.app.notifications

import co.velverel.app.VelveRelApplication
import co.velverel.app.delivery.DeliveryPushTarget
import co.velverel.app.identity.CustomerOAuthCoordinator
import co.velverel.app.identity.CustomerOAuthPendingStore
import co.velverel.app.identity.CustomerOAuthPresenting
import co.velverel.app.identity.CustomerOAuthProvider
import co.velverel.app.identity.CustomerSession
import co.velverel.app.identity.KeystoreCustomerOAuthPendingStorage
import co.velverel.app.identity.KeystoreCustomerSessionStorage
import co.velverel.app.identity.SupabaseOAuthClient
import co.velverel.app.pickup.KEY
import co.velverel.app.pickup.KeystorePickupReceiptStorage
import co.velverel.app.pickup.PickupOrderClient
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.pickupRequest
import co.velverel.stubs.AndroidKeyStoreStandIn
import co.velverel.stubs.DeviceToken
import co.velverel.stubs.LOCAL_CUSTOMER_ID
import co.velverel.stubs.PlayServicesPresent
import co.velverel.stubs.StubServer
import co.velverel.stubs.pushRegistrations
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class, DeviceToken::class])
class PickupPushControllerTest {
    /**
     * The key store replacement is installed when the server starts and removed in stop(), so
     * every keystore-backed storage a test builds uses it.
     */
    private val server = StubServer().start().also { AndroidKeyStoreStandIn.install() }
    /**
     * FirebaseApp is initialized on the same application instance that exposes app.push, once for
     * each test instance.
     */
    private val app = (RuntimeEnvironment.getApplication() as VelveRelApplication).also { FirebaseApp.initializeApp(it) }

    @After
    fun stop() {
        server.stop()
        AndroidKeyStoreStandIn.remove()
    }

    /**
     * Suspends until the ui flow emits a state whose message equals text, and fails with a timeout
     * after 10 seconds.
     */
    private fun awaitMessage(text: String) = runBlocking { withTimeout(10_000) { app.push.ui.first { it.message == text } } }

    /**
     * single() fails unless exactly one registration is stored. Missing keys and JSON nulls print
     * as null, and a JSON string prints with its quotes, so revision 1, a token and no owner read
     * as 1, "fcm-device-token", null.
     */
    private fun registration() = server.pushRegistrations.values.single().let { listOf(it["revision"], it["deviceToken"], it["owner"]).joinToString() }

    @Test
    fun enablingAndDisablingSyncTheRegistration() {
        app.push.enable()
        awaitMessage("Avisos activados en este Android.")
        // The owner is null because no customer signs in during this test.
        assertEquals("1, \"fcm-device-token\", null", registration())
        app.push.disable()
        awaitMessage("Avisos desactivados.")
        // Disabling raises the revision to 2 and clears the token on the same registration instead
        // of adding a second one.
        assertEquals("2, null, null", registration())
    }

    @Test
    fun pickupMessageIsPresentedOnceForTheReceiptTheServerConfirmed() = runBlocking {
        val request = pickupRequest()
        val order = PickupOrderClient(URI(server.baseUrl), KEY).submit(request)
        PickupReceiptStore(KeystorePickupReceiptStorage(app)).save(PickupReceipt(order, request.trackingToken))
        val target = PickupPushTarget(order.publicID, UUID.randomUUID().toString())
        // Before push is enabled, a message for a receipt that is already saved is refused.
        assertFalse(app.push.acceptMessage(target))
        app.push.enable()
        awaitMessage("Avisos activados en este Android.")
        // The registration sent on enable lists the saved receipt's public id.
        assertTrue(server.pushRegistrations.values.single()["receipts"].toString().contains(order.publicID))
        assertTrue(app.push.acceptMessage(target))
        // The same target, eventId included, is accepted only once, while a new eventId for the
        // same order is accepted again.
        assertFalse(app.push.acceptMessage(target))
        assertTrue(app.push.acceptMessage(target.copy(eventId = UUID.randomUUID().toString())))
    }

    @Test
    fun signedInRegistrationNamesTheOwnerWhoseDeliveryPushesShowOncePerEvent() = runBlocking {
        // Completes OAuth without a browser: it opens the authorization URL with redirects turned
        // off and returns the Location header as the callback URL.
        val browser = object : CustomerOAuthPresenting {
            override suspend fun authenticate(url: String, callbackScheme: String): String =
                (URL(url).openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location") }
        }
        CustomerOAuthCoordinator(
            SupabaseOAuthClient(server.baseUrl, KEY), CustomerSession(KeystoreCustomerSessionStorage(app)), browser,
            CustomerOAuthPendingStore(KeystoreCustomerOAuthPendingStorage(app)), "co.velverel.app://auth/callback",
        ).signIn(CustomerOAuthProvider.GOOGLE)
        app.push.enable()
        awaitMessage("Avisos activados en este Android.")
        // After sign-in the registration names the signed-in customer as owner, still at revision
        // 1.
        assertEquals("1, \"fcm-device-token\", \"$LOCAL_CUSTOMER_ID\"", registration())
        val data = mapOf("kind" to "delivery_in_transit", "publicId" to "LD-" + "A0".repeat(16), "eventId" to UUID.randomUUID().toString())
        // parse returns null for unusable data, and !! turns that into a test failure.
        val target = DeliveryPushTarget.parse(data + ("customerUserId" to LOCAL_CUSTOMER_ID))!!
        // With record = true the event is remembered, so the second call for the same event is
        // refused.
        assertTrue(app.push.acceptsDelivery(target, record = true))
        assertFalse(app.push.acceptsDelivery(target, record = true))
        // The same event addressed to a different customer id is refused, here with record left at
        // its default.
        assertFalse(app.push.acceptsDelivery(DeliveryPushTarget.parse(data + ("customerUserId" to UUID.randomUUID().toString()))!!))
    }
}
