package co.velverel.app.cart

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SharedPreferencesCartPersistenceTest {
    @Test
    fun savedDocumentIsReadByANewInstance() = runBlocking {
        SharedPreferencesCartPersistence(RuntimeEnvironment.getApplication()).save("""{"lines":[]}""")
        assertEquals("""{"lines":[]}""", SharedPreferencesCartPersistence(RuntimeEnvironment.getApplication()).load())
    }
}
