package co.velverel.app

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import co.velverel.app.notifications.DeviceToken
import co.velverel.app.notifications.PlayServicesPresent
import co.velverel.stubs.AndroidKeyStoreStandIn
import co.velverel.stubs.LinuxFilesStandIn
import co.velverel.stubs.StubServer
import com.google.firebase.FirebaseApp
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity against the replacement backend on the `local` profile's port. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PlayServicesPresent::class, DeviceToken::class, LinuxFilesStandIn::class])
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = StubServer().start().also { AndroidKeyStoreStandIn.install() }
    private val app = RuntimeEnvironment.getApplication().also { FirebaseApp.initializeApp(it) }

    @After
    fun stop() {
        server.stop()
        AndroidKeyStoreStandIn.remove()
    }

    private fun await(text: String) = rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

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
    fun startShowsTheHomeScreen() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            await("Ver todo")
            screenshot(scenario, File(System.getProperty("start.screenshot", "target/start.png")))
        }
    }
}
