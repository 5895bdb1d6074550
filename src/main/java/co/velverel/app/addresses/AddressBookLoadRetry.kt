/*
 * Packs an address-book reload into a plain () -> Unit, so a retry action can be passed around
 * while holding the scope, client and state.
 */
package co.velverel.app.addresses

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AddressBookLoadRetry(
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val client: AddressBookClient,
  private val error: MutableState<String?>,
  private val addresses: MutableState<List<SavedAddress>>,
  private val loaded: MutableState<Boolean>,
) : (() -> Unit) {
  override fun invoke() {
    // Each call passes the same captured scope and state to loadAddressBook.
    loadAddressBook(scope, busy, client, error, addresses, loaded)
  }
}
