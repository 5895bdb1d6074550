/*
 * Gives customer session storage that works through DurableCustomerSessionStorage, with the
 * Android customer session store as the current store and a KeystorePickupReceiptStorage as the
 * legacy source. The anonymous adapter only forwards loadStrict and deleteChecked to that storage.
 * load and loadStrict both take the same migrating path.
 */
package co.velverel.app.identity

import android.content.Context

import co.velverel.app.pickup.androidCustomerSessionStorage
import co.velverel.app.pickup.KeystorePickupReceiptStorage

internal class KeystoreCustomerSessionStorage(
    context: Context,
) : CustomerSessionStorage {
    override val scopeKey: Any = "co.velverel.customer.session"
    private val legacy = KeystorePickupReceiptStorage(
        context = context,
        keyAlias = "co.velverel.customer.session",
        preferenceName = "co.velverel.customer.session.v1",
    )
    private val storage = DurableCustomerSessionStorage(
        current = androidCustomerSessionStorage(context),
        legacy = object : LegacyCustomerSessionSource {
            override fun loadStrict(): String? = legacy.loadStrict()

            override fun deleteChecked() = legacy.deleteChecked()
        },
    )

    override fun load(): String? = loadStrict()

    override fun loadStrict(): String? = storage.loadStrict()

    override fun save(value: String) = storage.save(value)

    override fun delete() = storage.delete()
}
