/*
 * Deletes one address and shows the list the client returns rather than removing it locally. Busy
 * brackets the call, failures become a message, and cancellation is rethrown.
 */
package co.velverel.app.addresses

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun deleteAddressBookEntry(
  client: AddressBookClient,
  address: SavedAddress,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  addresses: MutableState<List<SavedAddress>>,
) {
  busy.value = true
  error.value = null
  try {
    addresses.value = client.delete(address)
  } catch (error: CancellationException) {
    throw error
  } catch (failure: Exception) {
    error.value = addressBookMessage(failure)
  } finally {
    busy.value = false
  }
}
