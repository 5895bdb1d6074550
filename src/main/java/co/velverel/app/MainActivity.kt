/*
 * Wires the app's single screen. onCreate tries to load the remote configuration, builds the cart,
 * customer session, OAuth, order, pickup and delivery objects, and hands them to the Compose UI
 * through setContent. When the configuration fails to load, every remote client is null and only
 * the local stores are created. Push extras from the launch intent and from later intents are
 * parsed into two state flows that the UI observes and clears through callbacks. The lifecycle
 * callbacks forward OAuth redirects and pause/resume to the presenter, refresh the session before
 * reactivating push, and stop the network monitor on destroy.
 */
package co.velverel.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import co.velverel.app.cart.CartStore
import co.velverel.app.cart.NetworkRecoveryMonitor
import co.velverel.app.cart.RemoteCartRevalidator
import co.velverel.app.cart.SharedPreferencesCartPersistence
import co.velverel.app.config.AppConfiguration
import co.velverel.app.delivery.DeliveryClient
import co.velverel.app.delivery.DeliveryPushTarget
import co.velverel.app.identity.AndroidCustomerOAuthPresenter
import co.velverel.app.identity.CustomerOAuthCoordinator
import co.velverel.app.identity.CustomerOAuthPendingStore
import co.velverel.app.identity.CustomerPickupHistoryClient
import co.velverel.app.identity.CustomerPrivacyAuthorizationClient
import co.velverel.app.identity.CustomerPrivacyRequestClient
import co.velverel.app.identity.CustomerSession
import co.velverel.app.identity.KeystoreCustomerOAuthPendingStorage
import co.velverel.app.identity.KeystoreCustomerSessionStorage
import co.velverel.app.identity.SupabaseOAuthClient
import co.velverel.app.network.RpcTransport
import co.velverel.app.notifications.PickupPushTarget
import co.velverel.app.orders.MyOrdersClient
import co.velverel.app.pickup.AndroidLegacyPickupPendingSource
import co.velverel.app.pickup.AndroidPickupPendingStorage
import co.velverel.app.pickup.KeystorePickupReceiptStorage
import co.velverel.app.pickup.PickupAttemptStore
import co.velverel.app.pickup.PickupOrderClient
import co.velverel.app.pickup.PickupPendingJournal
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryActionsAdapter
import co.velverel.app.pickup.PickupRecoveryCoordinator
import co.velverel.app.pickup.PickupRecoveryGate
import co.velverel.app.pickup.PickupRecoveryHttpTransport
import co.velverel.app.pickup.PickupRecoveryReceiptStore
import co.velverel.app.pickup.PickupRequestDraftStore
import co.velverel.app.pickup.PickupTrackingClient
import co.velverel.app.pickup.androidRecoveryReceiptStorage
import co.velverel.app.ui.VelveRelApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Started in onCreate and stopped in onDestroy. It is nullable so that onDestroy does nothing
     * if onCreate never assigned it.
     */
    private var networkRecovery: NetworkRecoveryMonitor? = null
    /** Presentador OAuth: recibe la redirección en onNewIntent y sigue el ciclo onPause/onResume. */
    private var customerOAuthPresenter: AndroidCustomerOAuthPresenter? = null
    /**
     * Assigned in onCreate. Reading it earlier throws, so onResume and the network callback depend
     * on onCreate having run first.
     */
    lateinit var customerSession: CustomerSession
    /** Destino push pendiente de llevar a la UI; la UI lo limpia al consumirlo. */
    private val pendingPush = MutableStateFlow<PickupPushTarget?>(null)
    /**
     * Delivery counterpart of pendingPush; the UI clears it through onDeliveryConsumed.
     */
    private val pendingDelivery = MutableStateFlow<DeliveryPushTarget?>(null)

    /** Reconoce un push por sus extras planos y deja pendiente el destino que el parser acepte;
     * ignora cualquier otra clave. */
    private fun receivePush(intent: Intent?) {
        // Only these four string extras are read. A null intent or a missing extra just drops that
        // key, so a plain launch gives an empty map. Both parsers see the same map, so one intent
        // can set both flows. A parser that returns null leaves the earlier pending value in
        // place.
        val data = listOf("kind", "publicId", "eventId", "customerUserId")
            .mapNotNull { key -> intent?.getStringExtra(key)?.let { key to it } }
            .toMap()
        DeliveryPushTarget.parse(data)?.let { pendingDelivery.value = it }
        PickupPushTarget.parse(data)?.let { pendingPush.value = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Handles a push that cold-started the activity; taps on a push while the activity is open
        // arrive through onNewIntent instead.
        receivePush(intent)
        val catalogRepository = CatalogRepositoryProvider.create(this)
        // Sin configuración válida no se crea ningún gateway remoto.
        val appConfig = runCatching {
            // load may throw. runCatching turns any failure into a null appConfig, which every
            // later appConfig?.let checks.
            AppConfiguration.load(
                BuildConfig.SUPABASE_URL,
                BuildConfig.SUPABASE_PUBLISHABLE_KEY,
                BuildConfig.ALLOW_LOCAL_HTTP,
            )
        }.getOrNull()
        // Carrito persistido con SharedPreferences; la revalidación remota solo existe con configuración.
        val cartStore = CartStore(
            SharedPreferencesCartPersistence(this),
            appConfig?.let { RemoteCartRevalidator(it.baseUrl, RpcTransport(it.baseUrl, it.publishableKey)) },
        )
        // Sesión del cliente guardada en Keystore; el refresco usa el cliente OAuth si existe.
        customerSession = CustomerSession(KeystoreCustomerSessionStorage(this))
        // Receives baseUrl as text, while the cart, pickup and recovery clients take baseUrl as it
        // is.
        val oauthClient = appConfig?.let { SupabaseOAuthClient(it.baseUrl.toString(), it.publishableKey) }
        // Binds refresh as a function reference. Without configuration, the session is given null
        // here.
        customerSession.refreshToken = oauthClient?.let { it::refresh }
        // La redirección OAuth entra por onNewIntent y la recibe el presentador.
        val oauthCoordinator = oauthClient?.let { client ->
            AndroidCustomerOAuthPresenter(this).also { customerOAuthPresenter = it }.let { presenter ->
                CustomerOAuthCoordinator(
                    client = client,
                    session = customerSession,
                    presenter = presenter,
                    pendingStore = CustomerOAuthPendingStore(KeystoreCustomerOAuthPendingStorage(this)),
                    callbackUrl = "co.velverel.app://auth/callback",
                )
            }
        }
        // These three clients get the same customerSession instance as the order, recovery and
        // delivery objects.
        val pickupHistoryClient = appConfig?.let { CustomerPickupHistoryClient(it.baseUrl.toString(), it.publishableKey, customerSession) }
        val privacyAuthorizationClient = appConfig?.let { CustomerPrivacyAuthorizationClient(it.baseUrl.toString(), it.publishableKey, customerSession) }
        val privacyRequestClient = appConfig?.let { CustomerPrivacyRequestClient(it.baseUrl.toString(), it.publishableKey, customerSession) }
        // El pedido autenticado toma el token de acceso de la sesión del cliente.
        val pickupOrderClient = appConfig?.let {
            PickupOrderClient(
                baseUrl = it.baseUrl,
                publishableKey = it.publishableKey,
                customerSession = customerSession,
            )
        }
        val pickupTrackingClient = appConfig?.let {
            PickupTrackingClient(baseUrl = it.baseUrl, publishableKey = it.publishableKey)
        }
        val pickupRequestDraftStore = PickupRequestDraftStore(this)
        val pickupReceiptStore = PickupReceiptStore(KeystorePickupReceiptStorage(this))
        // Reuses the receipt storage class under its own preferences name and key, so attempts are
        // stored apart from the receipts held by pickupReceiptStore.
        val pickupAttemptStore = PickupAttemptStore(
            KeystorePickupReceiptStorage(
                context = this,
                preferenceName = "co.velverel.pickup.attempt",
                keyAlias = "co.velverel.pickup.attempt.v1",
            ),
        )
        // The build flags are fixed here, so the only varying input is the base URL text, which is
        // null when configuration failed.
        val pickupRecoveryPermitted = PickupRecoveryGate.permits(
            debugOrStagingBuild = false,
            prodOptInEnabled = true,
            apiBaseUrlText = appConfig?.baseUrl?.toString(),
        )
        // El storage de pendientes existe siempre; el coordinador solo con el gate y configuración.
        val pickupPendingStorage = AndroidPickupPendingStorage(this)
        val pickupRecoveryReceiptStorage = androidRecoveryReceiptStorage(this)
        val pickupRecoveryReceiptStore = PickupRecoveryReceiptStore(pickupRecoveryReceiptStorage, customerSession)
        // The coordinator is built only when the gate permits it and configuration loaded;
        // otherwise the actions adapter receives null.
        val pickupRecoveryCoordinator = if (pickupRecoveryPermitted && appConfig != null) {
            PickupRecoveryCoordinator(
                journal = PickupPendingJournal(pickupPendingStorage, AndroidLegacyPickupPendingSource(this)),
                session = customerSession,
                transport = PickupRecoveryHttpTransport(appConfig.baseUrl, appConfig.publishableKey),
                receipt = pickupRecoveryReceiptStore,
                cart = cartStore,
            )
        } else null
        // A second journal over the same pendingStorage, without the legacy source, backs the
        // actions adapter whether or not the coordinator exists.
        val pickupPendingJournal = PickupPendingJournal(pickupPendingStorage)
        val pickupRecoveryActions = PickupRecoveryActionsAdapter(pickupPendingJournal, pickupRecoveryCoordinator)
        // Red restaurada: refresca la sesión, reactiva el push y reintenta la validación del carrito.
        networkRecovery = NetworkRecoveryMonitor(context = this, onRecovered = {
            lifecycleScope.launch {
                // All three steps run in order inside one coroutine on lifecycleScope, so the work
                // is cancelled along with the activity's lifecycle.
                customerSession.refreshIfNeeded()
                (application as VelveRelApplication).push.foreground()
                cartStore.retryValidation()
            }
        }).also { it.start() }
        val deliveryClient = appConfig?.let {
            DeliveryClient(
                context = this,
                configuration = it,
                session = customerSession,
                cart = cartStore
            )
        }
        // customerAuthEnabled mirrors appConfig != null, so the UI can tell missing
        // configuration apart from individual null clients. The two consumed callbacks reset their
        // flows to null so the same target is not handled twice.
        setContent {
            VelveRelApp(
                repository = catalogRepository,
                cart = cartStore,
                pickupClient = pickupOrderClient,
                pickupTrackingClient = pickupTrackingClient,
                pickupDraftStore = pickupRequestDraftStore,
                pickupAttemptStore = pickupAttemptStore,
                pickupReceiptStore = pickupReceiptStore,
                customerSession = customerSession,
                customerAuthEnabled = appConfig != null,
                customerOAuthCoordinator = oauthCoordinator,
                customerPickupHistoryClient = pickupHistoryClient,
                customerPrivacyClient = privacyAuthorizationClient,
                customerPrivacyRequestClient = privacyRequestClient,
                recoveryActions = pickupRecoveryActions,
                recoveryReceiptStore = pickupRecoveryReceiptStore,
                push = (application as VelveRelApplication).push,
                pendingPush = pendingPush,
                onPushHandled = { pendingPush.value = null },
                updates = (application as VelveRelApplication).updates,
                ordersClient = appConfig?.let { MyOrdersClient(it, customerSession) },
                delivery = deliveryClient,
                pendingDelivery = pendingDelivery,
                onDeliveryHandled = { pendingDelivery.value = null },
            )
        }
    }

    // Retorno OAuth y push tocado con la app ya abierta entran por aquí.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest intent instead of the one that launched the
        // activity.
        setIntent(intent)
        // dataString carries the redirect URI. Without OAuth configuration the presenter is null
        // and this call is skipped.
        customerOAuthPresenter?.receive(intent.dataString)
        receivePush(intent)
    }

    override fun onPause() {
        // The presenter pauses before the superclass does, the reverse of onResume, where it
        // resumes after super.
        customerOAuthPresenter?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        customerOAuthPresenter?.onResume()
        // El registro push se reactiva después de refrescar la sesión.
        lifecycleScope.launch {
            // Runs in the same coroutine, so push.foreground starts only after refreshIfNeeded
            // returns.
            customerSession.refreshIfNeeded()
            (application as VelveRelApplication).push.foreground()
        }
        // A separate coroutine, so the update check does not wait for the session refresh.
        lifecycleScope.launch { (application as VelveRelApplication).updates.check() }
    }

    override fun onDestroy() {
        // Stops the monitor started in onCreate so that onNetworkRestored no longer fires after
        // the activity is destroyed.
        networkRecovery?.stop()
        super.onDestroy()
    }
}
