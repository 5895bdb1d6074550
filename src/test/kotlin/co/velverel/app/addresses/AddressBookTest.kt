/*
 * Exercises AddressBookClient against a SignedInShop backend, and shop.stop() runs after each
 * test. One test takes an address through create, edit, a save from an outdated copy and deletion.
 * The other checks that invalid drafts fail before anything is stored. The failure helper runs a
 * suspending call under runBlocking so that assertThrows can catch the AddressFailure and return
 * it for checks on its code or message.
 */
package co.velverel.app.addresses

import android.app.Application
import co.velverel.app.orders.SignedInShop
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddressBookTest {
    private val shop = SignedInShop()
    private val client = AddressBookClient(shop.config, shop.session)

    @After
    fun stop() = shop.stop()

    private fun failure(block: suspend () -> Unit) = assertThrows(AddressFailure::class.java) { runBlocking { block() } }

    @Test
    fun addressIsSavedEditedWithItsRevisionAndDeleted() = runBlocking {
        val draft = SavedAddress(label = "Casa", text = "Calle 33 # 76-20", latitude = 6.2447, longitude = -75.596, phone = "300 111-2233")
        val saved = client.save(draft).single()
        // The first save keeps the draft's id and starts at revision 1. It also turns the phone
        // into +57 form and uses the label as the title.
        assertEquals(listOf(draft.id, "1", "+573001112233", "Casa"), listOf(saved.id, "${saved.revision}", saved.phone, saved.title))
        // With the label blanked, the title falls back to the address text, and the revision
        // becomes 2.
        val edited = client.save(saved.copy(label = "", instructions = "Portería")).single()
        assertEquals(listOf("2", "Calle 33 # 76-20", "Portería"), listOf("${edited.revision}", edited.title, edited.instructions))
        assertEquals(listOf(edited), client.list())
        // Saving from the revision-1 copy after the address reached revision 2 is refused with the
        // message below.
        val stale = failure { client.save(saved.copy(label = "Oficina")) }
        assertEquals("Esta dirección cambió en otro dispositivo. Vuelve a Mis direcciones y ábrela de nuevo.", addressBookMessage(stale))
        failure { client.delete(saved) }
        assertTrue(client.delete(edited).isEmpty())
        assertEquals("ADDRESS_DELETED", failure { client.delete(edited) }.code)
    }

    @Test
    fun invalidAddressesAreRefusedBeforeSending() = runBlocking {
        val good = SavedAddress(text = "Carrera 70 # 44-10", latitude = 6.25, longitude = -75.59)
        assertTrue(good.valid)
        listOf(good.copy(text = "Cra 70"), good.copy(phone = "12345"), good.copy(latitude = 95.0), good.copy(label = "x".repeat(51)))
            .forEach { assertEquals("INVALID_ADDRESS", failure { client.save(it) }.code) }
        assertTrue(client.list().isEmpty())
    }
}
