/*
 * Loads the address book into Compose state on the given scope, like the screen's reload: a call
 * while busy is dropped; success replaces the list and marks the book loaded, failure only sets a
 * message.
 */
package co.velverel.app.addresses

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun loadAddressBook(
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  client: AddressBookClient,
  error: MutableState<String?>,
  addresses: MutableState<List<SavedAddress>>,
  loaded: MutableState<Boolean>,
) {
  if (busy.value) return
  scope.launch {
    busy.value = true
    error.value = null
    try {
      addresses.value = client.list()
      loaded.value = true
    } catch (cause: CancellationException) {
      throw cause
    } catch (failure: Exception) {
      error.value = addressBookMessage(failure)
    } finally {
      busy.value = false
    }
  }
}
