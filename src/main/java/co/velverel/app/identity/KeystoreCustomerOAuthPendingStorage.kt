/*
 * Stores the pending customer OAuth value by passing load, save and delete to a
 * KeystorePickupReceiptStorage. That storage uses its own alias and preferences name, separate
 * from the session's.
 */
package co.velverel.app.identity

import android.content.Context

import co.velverel.app.pickup.KeystorePickupReceiptStorage

internal class KeystoreCustomerOAuthPendingStorage(
    context: Context,
) : CustomerOAuthPendingStorage {
    private val storage = KeystorePickupReceiptStorage(
        context = context,
        keyAlias = "co.velverel.customer.oauth.pending",
        preferenceName = "co.velverel.customer.oauth.pending.v1",
    )

    override fun load(): String? = storage.load()

    override fun save(value: String) = storage.save(value)

    override fun delete() = storage.delete()
}
