/*
 * Test fixture: the replacement backend, the app's configuration for it, and one customer signed
 * in the way the app keeps a session (KeystoreCustomerSessionStorage under the keystore stand-in,
 * with a token the replacement issued). cart() builds the app's CartStore with the given variants.
 */
package co.velverel.app.orders

import co.velverel.app.BuildConfig
import co.velverel.app.cart.CartAddSnapshot
import co.velverel.app.cart.CartStore
import co.velverel.app.cart.RemoteCartRevalidator
import co.velverel.app.cart.SharedPreferencesCartPersistence
import co.velverel.app.config.AppConfiguration
import co.velverel.app.identity.CustomerSession
import co.velverel.app.identity.CustomerSessionPayload
import co.velverel.app.identity.KeystoreCustomerSessionStorage
import co.velverel.app.network.RpcTransport
import co.velverel.stubs.AndroidKeyStoreStandIn
import co.velverel.stubs.StoredOrder
import co.velverel.stubs.StubCatalog
import co.velverel.stubs.StubServer
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.robolectric.RuntimeEnvironment

class SignedInShop {
    val context = RuntimeEnvironment.getApplication()
    val server = StubServer(0).start()
    val config = AppConfiguration.load(server.baseUrl, BuildConfig.SUPABASE_PUBLISHABLE_KEY, BuildConfig.ALLOW_LOCAL_HTTP)
    val user = UUID.randomUUID().toString()
    val session = CustomerSession(KeystoreCustomerSessionStorage(context.also { AndroidKeyStoreStandIn.install() }))

    init {
        server.accessTokens["token-$user"] = user
        session.save(CustomerSessionPayload("token-$user", "refresh", System.currentTimeMillis() + 3_600_000, user))
    }

    fun stop() { server.stop(); AndroidKeyStoreStandIn.remove() }

    suspend fun cart(vararg variants: String) = CartStore(
        SharedPreferencesCartPersistence(context),
        RemoteCartRevalidator(config.baseUrl, RpcTransport(config.baseUrl, config.publishableKey)),
    ).apply {
        start()
        variants.forEach { id ->
            val (product, variant) = StubCatalog.variant(id)!!
            add(CartAddSnapshot(id, product.name, variant.presentation, variant.priceCop, null, variant.requiresPrescription))
        }
    }

    /** An order already stored by the replacement, as a delivery made earlier would be. */
    fun order(index: Int, status: String, owner: String = user) = StoredOrder("LD-%032X".format(index), "delivery", owner, 1_000L * index).also {
        it.fields += mapOf(
            "status" to JsonPrimitive(status), "totalCop" to JsonPrimitive(60_000), "shippingCop" to JsonPrimitive(8_000),
            "items" to Json.parseToJsonElement("""[{"id":"1","name":"Croquetas","presentation":"2 kg","quantity":2,"unitPriceCop":26000}]"""),
        )
        server.orders += it
    }
}
