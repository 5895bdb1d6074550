/*
 * Saves one address while driving Compose state: busy is raised and the old error cleared first.
 * Success replaces the list, closes the editor and marks the book loaded, while failure only sets
 * a message.
 */
package co.velverel.app.addresses

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun saveAddressBookEntry(
  client: AddressBookClient,
  address: SavedAddress,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  addresses: MutableState<List<SavedAddress>>,
  editing: MutableState<SavedAddress?>,
  loaded: MutableState<Boolean>,
) {
  busy.value = true
  error.value = null
  try {
    addresses.value = client.save(address)
    editing.value = null
    loaded.value = true
  } catch (error: CancellationException) {
    throw error
  } catch (failure: Exception) {
    error.value = addressBookMessage(failure)
  } finally {
    busy.value = false
  }
}
