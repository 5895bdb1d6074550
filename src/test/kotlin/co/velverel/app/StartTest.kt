package co.velverel.app

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import co.velverel.app.cart.CartAddSnapshot
import co.velverel.app.cart.CartStore
import co.velverel.app.cart.SharedPreferencesCartPersistence
import co.velverel.app.notifications.PickupMessagingService
import co.velverel.app.pickup.PickupOrderStatus
import co.velverel.app.pickup.VARIANT
import co.velverel.stubs.AndroidKeyStoreStandIn
import co.velverel.stubs.DeviceToken
import co.velverel.stubs.PlayServicesPresent
import co.velverel.stubs.StubCatalog
import co.velverel.stubs.StubResponse
import co.velverel.stubs.StubServer
import co.velverel.stubs.catalogRoutes
import co.velverel.stubs.pushRegistrations
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.intercept.Interceptor
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The start: MainActivity against the replacement backend on the `local` profile's port. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PlayServicesPresent::class, DeviceToken::class])
class StartTest {
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    private val server = StubServer().start().also { AndroidKeyStoreStandIn.install() }
    private val app = RuntimeEnvironment.getApplication().also { FirebaseApp.initializeApp(it) }

    /**
     * Coil's loader for the photos. With a dispatcher in the rule's context, Compose's test interceptor
     * stays last in the composition's context and keeps Coil's fetch on the main thread instead of
     * Dispatchers.IO (NetworkOnMainThreadException), so the requests proceed on IO outside it.
     */
    private val images = ImageLoader.Builder(app).components {
        add(Interceptor { chain -> CoroutineScope(Dispatchers.IO).async { chain.proceed() }.await() })
    }.build().also(SingletonImageLoader::setUnsafe)

    /**
     * Native graphics look up their JNI class references once, on first use; left to one of Coil's
     * decoder threads that look-up can abort the JVM ("Class not found: java/nio/FloatBuffer"), so a
     * first photo is decoded here, on the test's thread.
     */
    init { ImageDecoder.decodeBitmap(ImageDecoder.createSource(File("stubs/data/product-images/productos/01.jpg"))) }

    @After
    fun stop() {
        server.stop()
        AndroidKeyStoreStandIn.remove()
    }

    private fun await(text: String) = rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = await(text).also { rule.onNodeWithText(text, substring = true).performClick() }

    /** Puts the seed variant into the stored cart, which the activity loads when it starts. */
    private fun fillCart() {
        val (product, variant) = StubCatalog.variant(VARIANT.id)!!
        runBlocking { CartStore(SharedPreferencesCartPersistence(app)).run { start(); add(CartAddSnapshot(variant.id, product.name, variant.presentation, variant.priceCop, null, false)) } }
    }

    /** Orders the cart for pickup through the screens, as a guest, until the receipt shows its code. */
    private fun orderForPickup() = run {
        rule.onNodeWithContentDescription("Abrir carrito", substring = true).performClick()
        await("Solicitar recogida")
        rule.onNodeWithText("Solicitar recogida").performScrollTo().performClick()
        rule.onNodeWithTag("pickup-name").performTextInput("Ana Gómez")
        rule.onNodeWithTag("pickup-phone").performTextReplacement("+573001234567")
        await("He leído la política")
        rule.onNodeWithText("He leído la política", substring = true).performScrollTo().performClick()
        rule.onNodeWithContentDescription("Confirmar solicitud de recogida").performScrollTo().performClick()
        await("Código de recogida")
        server.orders.single().also { await(it.fields["pickupCode"] as String) }
    }

    /** Saves what the window shows as a PNG. */
    private fun screenshot(scenario: ActivityScenario<MainActivity>, file: File) = scenario.onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, Rect(0, 0, view.width, view.height), bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    @Config(qualifiers = "w411dp-h1400dp")
    fun startShowsTheHomeScreen() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            await("Ver todo")
            rule.waitUntil(15_000) { images.memoryCache!!.keys.size == 4 }
            screenshot(scenario, File("target/start.png"))
        }
    }

    @Test
    fun aPickupNoticeTapOpensItsReceipt() {
        fillCart()
        val push = (app as VelveRelApplication).push.apply { enable() }
        runBlocking { withTimeout(10_000) { push.ui.first { it.message == "Avisos activados en este Android." } } }
        // A controller, not a scenario: ActivityScenario loses its activity once onNewIntent sets the tap as its intent.
        val (tap, order) = Robolectric.buildActivity(MainActivity::class.java).setup().use { running ->
            val order = orderForPickup().publicId
            rule.waitUntil(10_000) { server.pushRegistrations.values.single()["receipts"].toString().contains(order) }
            // A message for another order gives no notification.
            listOf("LP-00000000", order).forEach {
                val message = mapOf("kind" to "pickup_ready", "publicId" to it, "eventId" to UUID.randomUUID().toString())
                Robolectric.setupService(PickupMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("velverel").setData(message).build())
            }
            val tap = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent).savedIntent
            rule.onNodeWithContentDescription("Abrir carrito", substring = true).performClick()
            await("Mi carrito")
            running.newIntent(tap)
            await(order)
            tap to order
        }
        ActivityScenario.launch<MainActivity>(tap).use { await(order) }
    }

    @Test
    fun goingBackOnlineRevalidatesTheCart() {
        val stored = SharedPreferencesCartPersistence(app)
        runBlocking { CartStore(stored).run { start(); add(CartAddSnapshot(VARIANT.id, "Sin validar", "1 unidad", 1, null, false)) } }
        val attempts = AtomicInteger()
        server.route("POST", "/rest/v1/rpc/revalidate_public_cart_v1") { attempts.incrementAndGet(); StubResponse.error(503, "offline") }
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Ver todo")
            assertTrue(runBlocking { stored.load() }!!.contains("Sin validar"))
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            val network = ShadowNetwork.newInstance(1)
            val unvalidated = ShadowNetworkCapabilities.newInstance()
            val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
            // Offline, then a network that is not validated yet (a captive portal): nothing to retry.
            connectivity.activeNetwork?.let { shadowOf(connectivity).setNetworkCapabilities(it, unvalidated) }
            val callbacks = shadowOf(connectivity).networkCallbacks
            callbacks.forEach { it.onCapabilitiesChanged(network, unvalidated); it.onAvailable(network); it.onCapabilitiesChanged(network, unvalidated) }
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
            assertEquals("only the start's own validation", 1, attempts.get())
            catalogRoutes(server)
            callbacks.forEach { it.onCapabilitiesChanged(network, validated) }
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); !runBlocking { stored.load() }!!.contains("Sin validar") }
        }
    }

    @Test
    fun aGuestReopensTheReceiptFromRecogidas() {
        fillCart()
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Recogidas")
            await("Inicia sesión en Cuenta")
            rule.onNodeWithText("Ver código y estado").assertDoesNotExist()
            orderForPickup()
        }
        val order = server.orders.single()
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Recogidas")
            click("Ver código y estado")
            await(order.fields["pickupCode"] as String)
            order.fields["status"] = JsonPrimitive("preparing")
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions)).performCustomAccessibilityActionWithLabel("Actualizar")
            await(PickupOrderStatus.PREPARING.displayName)
        }
    }
}
