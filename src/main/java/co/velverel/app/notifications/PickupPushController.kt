/*
 * Names the notification channel that PickupMessagingService posts its notifications to.
 */
package co.velverel.app.notifications

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import androidx.core.app.NotificationManagerCompat
import co.velverel.app.config.AppConfiguration
import co.velverel.app.delivery.DeliveryPushTarget
import co.velverel.app.identity.CustomerSession
import co.velverel.app.identity.KeystoreCustomerSessionStorage
import co.velverel.app.identity.SupabaseOAuthClient
import co.velverel.app.pickup.KeystorePickupReceiptStorage
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupTrackingClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.security.SecureRandom
import java.util.UUID

const val PICKUP_CHANNEL="pickup_ready_v1"

/**
 * Coordinates this device's push registration. It combines a persisted identity (owner,
 * enablement, revision, secret), the Firebase token, the customer session and the current pickup
 * receipt, and sends them through the push client. It also checks incoming pickup and delivery
 * pushes against that same identity. Public entry points launch their work on an IO scope: lock
 * guards short identity reads and writes, and mutex serializes the suspending server syncs.
 */
class PickupPushController(
    private val context: Context,
    configuration: AppConfiguration?
) {
    /**
     * Together with lastSyncKey, records the inputs and elapsed-realtime moment of the last
     * completed sync, so that an unforced sync with identical inputs within five minutes is
     * skipped; both are written only inside synchronizeLocked, which runs under mutex.
     */
    private var lastSyncAt = 0L
    private var lastSyncKey: List<Any?>? = null
    /**
     * Holds the push identity JSON under its own keystore names, kept apart from the receipt
     * storage created for receipts, which uses the default names.
     */
    private val storage = KeystorePickupReceiptStorage(
        context,
        "co.velverel.push",
        "co.velverel.push.v1"
    )
    /**
     * Only with a configuration does the session get the OAuth client's refresh function; without
     * one no refresher is assigned.
     */
    private val session = CustomerSession(
        KeystoreCustomerSessionStorage(context)
    ).also {
        configuration?.let { configuration ->
            val oauth = SupabaseOAuthClient(
                configuration.baseUrl.toString(),
                configuration.publishableKey
            )
            it.refreshToken = oauth::refresh
        }
    }
    private val receipts = PickupReceiptStore(KeystorePickupReceiptStorage(context))
    /**
     * Null without configuration, which makes available false and turns every network path into an
     * early return.
     */
    private val client = configuration?.let(::PickupPushClient)
    private val tracking = configuration?.let { PickupTrackingClient(it.baseUrl, it.publishableKey) }
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The suspend-friendly Mutex is used for syncs that await network calls; lock is a plain
     * monitor, and because monitors are reentrant, identity() and save() can nest inside other
     * synchronized(lock) blocks.
     */
    private val mutex = Mutex()
    private val lock = Any()
    private val state = MutableStateFlow(PickupPushUiState())

    val ui = state.asStateFlow()
    val available get() = client != null

    /**
     * Loads the stored identity strictly and validates it, so a corrupt or malformed value throws
     * to the caller instead of being replaced. When nothing is stored, it creates a random id and
     * a 32-byte secret, which encodes to 43 Base64 characters, and saves them at once so that
     * later calls see the same values.
     */
    private fun identity() = synchronized(lock) {
        val saved = storage.loadStrict()
        if (saved != null) {
            Json.decodeFromString<PickupPushIdentity>(saved).also {
                // Secret is 32 bytes as unpadded URL-safe Base64; revision stays below 2^53 - 1.
                require(
                    Regex("[A-Za-z0-9_-]{43}").matches(it.secret) &&
                        it.revision >= 0L && it.revision < 9007199254740991L
                )
            }
        } else {
            val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
            PickupPushIdentity(
                UUID.randomUUID().toString(),
                Base64.encodeToString(secret, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            ).also(::save)
        }
    }

    /**
     * Persists first, then mirrors enabled into the UI state, so the UI flag follows every stored
     * write.
     */
    private fun save(value: PickupPushIdentity) {
        synchronized(lock) {
            storage.saveChecked(Json.encodeToString(value))
            state.value = state.value.copy(enabled = value.enabled)
        }
    }

    /**
     * Returns the signed-in user id, or "guest" when the session has none. An
     * IllegalStateException is resolved by pushOwnerAfterSessionFailure from its message and the
     * stored owner, where an unreadable identity yields null. Any other failure gives null.
     */
    private fun owner() = try {
        session.capture().ownerUserID ?: "guest"
    } catch (error: IllegalStateException) {
        pushOwnerAfterSessionFailure(error.message, runCatching { identity().owner }.getOrNull())
    } catch (_: Exception) { null }

    /**
     * A channel that has not been created yet counts as allowed; only app-wide disablement or
     * importance NONE on API 26+ blocks.
     */
    private fun allowed(): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = context.getSystemService(NotificationManager::class.java)
                .getNotificationChannel(PICKUP_CHANNEL_ID)
            if (channel?.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        return true
    }

    /**
     * Only API 26+ has channels; recreating an existing channel id does not override importance
     * the user changed, so repeated calls are harmless.
     */
    fun ensureChannel() {
        if (Build.VERSION.SDK_INT < 26) return
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = android.app.NotificationChannel(
            PICKUP_CHANNEL_ID,
            "Avisos de pedidos",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Recogidas listas y domicilios en camino"
            lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Checks run in order: Play services, then permission, then owner. Each failed check leaves a
     * message instead of registering, and busy is cleared in finally whatever the outcome.
     */
    fun enable() {
        if (!available) return
        scope.launch {
            state.value = state.value.copy(busy = true)
            try {
                ensureChannel()
                val play = GoogleApiAvailabilityLight.getInstance()
                    .isGooglePlayServicesAvailable(context)
                if (play != ConnectionResult.SUCCESS) {
                    state.value = state.value.copy(
                        message = "Para recibir avisos necesitas los servicios de Google Play disponibles y actualizados. Puedes seguir consultando tus pedidos en la app."
                    )
                } else if (!allowed()) {
                    state.value = state.value.copy(
                        message = "Activa las notificaciones de VelveRel en Ajustes para recibir los avisos."
                    )
                } else {
                    // A null owner throws here and ends in the generic connection message.
                    val owner = checkNotNull(owner())
                    // Reading and saving under one lock keeps other threads from writing between
                    // the two steps.
                    synchronized(lock) { save(identity().remember(owner).registration(owner)) }
                    FirebaseMessaging.getInstance().isAutoInitEnabled = true
                    // Forcing bypasses the five-minute dedupe, so the server always hears about a
                    // fresh enable.
                    synchronize(force = true)
                }
            } catch (_: Exception) {
                state.value = state.value.copy(
                    message = "No pudimos conectar los avisos. Revisa tu conexión y vuelve a intentarlo."
                )
            } finally {
                state.value = state.value.copy(busy = false)
            }
        }
    }

    /**
     * Also passes the identity through forget, using the stored owner or else the current one;
     * suspendForSignOut only clears the registration.
     */
    fun disable() = stopRegistration(forgetPreference = true)

    fun suspendForSignOut() = stopRegistration(forgetPreference = false)

    /**
     * The local save comes first; if it fails, notifications are left untouched and no sync is
     * sent. After a successful save, shown notifications are cancelled even when no client exists,
     * and the forced sync tells the server about the opt-out.
     */
    private fun stopRegistration(forgetPreference: Boolean) {
        runCatching {
            synchronized(lock) {
                val value = identity()
                if (forgetPreference) save(value.forget(value.owner ?: owner()).registration(null))
                else save(value.registration(null))
            }
        }.onFailure {
            state.value = state.value.copy(
                message = "No pudimos guardar el cambio. Vuelve a intentarlo."
            )
            return
        }
        NotificationManagerCompat.from(context).cancelAll()
        if (!available) {
            return
        }
        FirebaseMessaging.getInstance().isAutoInitEnabled = false
        scope.launch { synchronize(force = true) }
    }

    /**
     * Re-derives the registration from the current permission. For example, if the user muted the
     * channel, allowed() is false, registration(null) differs from the stored value, and the
     * change is saved, shown notifications are cancelled, auto-init follows, and the sync is
     * forced. An unchanged identity gets an unforced, dedupable sync.
     */
    fun foreground() {
        if (!available) return
        scope.launch {
            try {
                val changed = synchronized(lock) {
                    val value = identity()
                    val owner = owner()
                    val updated = value.registration(if (allowed()) owner else null)
                    if (updated != value) save(updated)
                    state.value = state.value.copy(enabled = updated.enabled)
                    if (updated != value) {
                        NotificationManagerCompat.from(context).cancelAll()
                        FirebaseMessaging.getInstance().isAutoInitEnabled = updated.enabled
                    }
                    updated != value
                }
                synchronize(force = changed)
            } catch (_: Exception) {
                state.value = state.value.copy(
                    message = "No pudimos verificar los avisos. Vuelve a intentarlo."
                )
            }
        }
    }

    /**
     * A new token changes the sync key, so even the unforced path reaches the server.
     */
    fun tokenChanged() = foreground()

    /**
     * A failure leaves lastSyncKey untouched, so the next attempt is not deduped; the message
     * depends on whether the user wanted push on.
     */
    private suspend fun synchronize(force: Boolean = false) = mutex.withLock {
        try {
            synchronizeLocked(force)
        } catch (_: Exception) {
            state.value = state.value.copy(
                message = if (state.value.enabled) {
                    "Falta conectar los avisos. Reintentaremos al abrir la app."
                } else {
                    "Avisos desactivados aquí; falta confirmar la baja con el servidor."
                }
            )
        }
    }

    private suspend fun synchronizeLocked(force: Boolean) {
        if (!available) return
        val requested = identity()
        // Disabled with revision 0 means nothing was ever sent, so there is nothing to withdraw.
        if (!requested.enabled && requested.revision == 0L) return
        // Token, session and receipt are gathered only when enabled; a disabled sync sends nulls.
        val token = if (requested.enabled) {
            FirebaseMessaging.getInstance().token.await()
        } else null
        val recoverySession = if (requested.enabled) session.capture() else null
        val currentReceipt = if (requested.enabled) receipts.current() else null
        val sessionToken = recoverySession?.accessToken
        val key = listOf(requested.enabled, requested.owner, token, sessionToken, currentReceipt)
        val now = SystemClock.elapsedRealtime()
        // Example: an identical key 120000 ms later is below 300000, so the sync is skipped.
        if (!force && key == lastSyncKey && now - lastSyncAt < 5 * 60_000) return
        // A receipt is refreshed only when both a receipt and a session exist. The refreshed
        // receipt is saved only while the captured session is still current; otherwise the sync
        // aborts.
        val refreshed = if (currentReceipt == null || recoverySession == null) {
            null
        } else {
            refreshPushReceipt(currentReceipt) { receipt ->
                tracking!!.refresh(receipt)
            }.also {
                val saved = session.withCurrent(recoverySession) {
                    check(receipts.save(it))
                }
                if (!saved) throw IllegalStateException("PUSH_IDENTITY_CHANGED")
            }
        }
        // Only a non-terminal receipt that has a tracking token and is visible now is sent as
        // active.
        val activeReceipt = refreshed?.takeIf {
            !it.status.isTerminal && it.trackingToken != null && it.isVisibleAt(System.currentTimeMillis())
        }
        // Re-reads the identity and abandons the sync if the enablement or owner changed
        // meanwhile. Otherwise the revision goes up, for example from 4 to 5, and is persisted
        // before the network call.
        val desired = synchronized(lock) {
            val current = identity()
            if (
                current.enabled != requested.enabled ||
                current.owner != requested.owner ||
                (current.enabled && current.owner != owner())
            ) return
            current.copy(revision = current.revision + 1).also(::save)
        }
        client!!.sync(desired, token, activeReceipt, recoverySession?.accessToken)
        // Recorded only after sync returns, so a throwing call never counts as done.
        lastSyncKey = listOf(requested.enabled, requested.owner, token, sessionToken, refreshed)
        lastSyncAt = SystemClock.elapsedRealtime()
        // Confirms only if no later change replaced the identity; a newer revision is left for its
        // own sync. The confirmed id keeps its previous value when there is no active receipt and
        // is cleared when disabled.
        synchronized(lock) {
            val final = identity()
            if (final.revision != desired.revision || final.enabled != desired.enabled || final.owner != desired.owner) return
            val confirmed = if (final.enabled) {
                activeReceipt?.publicID ?: final.confirmedPublicId
            } else null
            save(final.copy(confirmedPublicId = confirmed))
            state.value = state.value.copy(
                message = if (final.enabled) "Avisos activados en este Android." else "Avisos desactivados."
            )
        }
    }

    /**
     * Any exception yields false.
     */
    fun acceptsDelivery(target: DeliveryPushTarget, record: Boolean = false): Boolean = runCatching {
        synchronized(lock) {
            val value = identity()
            // An expired session falls back to the stored owner; any other session failure gives a
            // null current owner.
            val currentOwner = try { session.capture().ownerUserID } catch (error: IllegalStateException) {
                if (error.message == "SESSION_EXPIRED") value.owner else null
            }
            if (
                !available ||
                !value.enabled ||
                !allowed() ||
                value.owner != target.owner ||
                currentOwner != target.owner
            ) return false
            // Without record, the block ends here and the call returns true without touching the
            // seen-id store.
            if (!record) return@synchronized
            val preferences = context.getSharedPreferences(DELIVERY_EVENT_STORE, Context.MODE_PRIVATE)
            val seen = preferences.getStringSet("events", emptySet()).orEmpty()
            // A repeated event id is refused, so the same delivery push is accepted once.
            if (target.eventId in seen) return false
            // Keeps at most 64 ids; commit writes synchronously, and a failed write throws inside
            // check, which makes the result false.
            check(
                preferences.edit()
                    .putStringSet("events", (seen.toList().takeLast(63) + target.eventId).toSet())
                    .commit()
            )
        }
        true
    }.getOrDefault(false)

    /**
     * Null when there is no receipt, when the policy refuses, or on any failure.
     */
    fun receiptFor(target: PickupPushTarget) = runCatching {
        val receipt = receipts.current() ?: return@runCatching null
        receipt.takeIf {
            PickupPushPolicy.canOpen(
                identity(), owner(), it.publicID, it.isVisibleAt(System.currentTimeMillis()), target
            )
        }
    }.getOrNull()

    /**
     * Runs under the lock so the check and the eventId save act on one identity; a failed save
     * makes the result false.
     */
    fun acceptMessage(target: PickupPushTarget) = synchronized(lock) {
        runCatching {
            val value = identity()
            val receipt = receipts.current()
            if (!allowed()) return@runCatching false
            if (!PickupPushPolicy.canPresent(
                    value, owner(), receipt?.publicID,
                    receipt != null && !receipt.status.isTerminal && receipt.isVisibleAt(System.currentTimeMillis()),
                    target
                )
            ) return@runCatching false
            save(value.copy(lastEventId = target.eventId))
            true
        }.getOrDefault(false)
    }

    private companion object {
        /**
         * Shared by channel creation and the allowed() importance check.
         */
        const val PICKUP_CHANNEL_ID = "pickup_ready_v1"
        /**
         * A separate preferences file for delivery event ids.
         */
        const val DELIVERY_EVENT_STORE = "co.velverel.delivery.push.events"
    }
}
