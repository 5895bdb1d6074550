/*
 * Keeps the cart as an observable state flow, loads it once from persistence, and writes each
 * change back as JSON. Every read and write of the state happens under one mutex. Edits go through
 * mutate, which bumps a version counter, marks every line pending, saves, and then asks the
 * optional revalidator to check the lines outside the lock. A revalidation result is applied only
 * if the version and cart are still the ones it was requested for. Pickup recovery compares cart
 * fingerprints so it clears the cart only if nothing changed in between.
 */
package co.velverel.app.cart

import co.velverel.app.pickup.PickupRecoveryCartPort
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class CartStore(
    private val persistence: CartPersistence,
    private val revalidator: CartRevalidator? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
) : PickupRecoveryCartPort {
    private val mutex = Mutex()
    // With unknown keys rejected, stored JSON carrying unexpected fields fails to decode, and
    // start then treats the storage as corrupt.
    private val json = Json { ignoreUnknownKeys = false }
    private val mutableState = MutableStateFlow(CartState())

    // Se incrementa en cada cambio para descartar revalidaciones obsoletas.
    private var revalidationVersion = 0
    val state: StateFlow<CartState> = mutableState.asStateFlow()

    // Throws IllegalStateException when no cart is loaded.
    suspend fun recoveryFingerprint(): String = mutex.withLock {
        val cart = checkNotNull(mutableState.value.cart)
        fingerprint(cart)
    }

    // The cart and its fingerprint come from one locked read, so the pair always describes the
    // same document.
    suspend fun recoverySnapshot(): Pair<CartDocument, String> = mutex.withLock {
        val cart = checkNotNull(mutableState.value.cart)
        cart to fingerprint(cart)
    }

    override suspend fun clearIfUnchanged(fingerprint: String) {
        mutex.withLock {
            val cart = checkNotNull(mutableState.value.cart)
            // Any edit since the caller took the fingerprint makes the hashes differ, and the cart
            // is kept. clearDurably throws if its save fails.
            if (fingerprint(cart) == fingerprint) clearDurably()
        }
    }

    // Huella SHA-256 del carrito sin los tiempos de validación.
    private fun fingerprint(document: CartDocument): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(json.encodeToString(document.withoutValidationTimes()).encodeToByteArray())
        // Each of the 32 digest bytes becomes two lowercase hex digits, so the result is the
        // prefix plus 64 characters.
        return "cart-v2:" + bytes.joinToString("") { "%02x".format(it) }
    }

    suspend fun start() {
        mutex.withLock {
            // Only the first call loads; later calls return without touching storage.
            if (mutableState.value.status != CartStatus.HYDRATING) return
            try {
                val raw = persistence.load()
                // With nothing stored, a fresh empty document stamped with now() is used;
                // otherwise decoding throws on malformed JSON.
                val document = raw?.let { json.decodeFromString<CartDocument>(it) }
                    ?: CartDocument.empty(now())
                if (!document.compatible()) {
                    // Only text that actually came from storage is handed to recover.
                    if (raw != null) persistence.recover(raw)
                    mutableState.value = CartState(CartStatus.UNSUPPORTED)
                    return
                }
                mutableState.value = mutableState.value.copy(
                    status = CartStatus.READY,
                    cart = document,
                    lineStates = pending(document),
                )
                // A newly created empty cart is written once so the next start finds it; persist
                // records a failure in state instead of throwing.
                if (raw == null) persist(document)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Reloads the raw text and passes it to recover; errors here are swallowed so the
                // status still ends as UNSUPPORTED.
                runCatching {
                    val corrupt = persistence.load()
                    if (corrupt != null) persistence.recover(corrupt)
                }
                mutableState.value = CartState(CartStatus.UNSUPPORTED)
            }
        }
        // Called after the lock is released because retryValidation takes the same non-reentrant
        // mutex.
        retryValidation()
    }

    suspend fun add(snapshot: CartAddSnapshot) {
        mutate { document ->
            if (document.lines.any { it.variantID == snapshot.variantID }) {
                return@mutate document.adding(snapshot, now())
            }
            // A new variant at 100 lines sets a notice and returns the same document, so mutate
            // sees no change, returns early and keeps the notice.
            if (document.lines.size >= CartDocument.MAX_LINES) {
                mutableState.value = mutableState.value.copy(
                    addError = "El carrito admite máximo 100 productos distintos.",
                )
                return@mutate document
            }
            document.adding(snapshot, now())
        }
    }

    // Trabaja sobre estado confirmado y guardado.
    suspend fun mergeRepurchase(additions: List<CartLine>, expected: CartDocument) {
        mutex.withLock {
            // Cancellation is checked after the lock is acquired, before anything is changed.
            currentCoroutineContext().ensureActive()
            val current = checkNotNull(mutableState.value.cart)
            // Throws IllegalStateException unless the store is READY, the last save succeeded and
            // the cart still equals expected, so any intervening edit aborts the merge.
            check(!(mutableState.value.status != CartStatus.READY ||
                mutableState.value.persistenceStatus != CartPersistenceStatus.SAVED ||
                current != expected)
            )
            val lines = current.lines.toMutableList()
            // Each addition must have quantity 1 to 9 and need no prescription; a failure throws
            // before anything is saved.
            additions.forEach { addition ->
                require(
                    addition.quantity in 1..<10 &&
                        !addition.snapshot.requiresPrescription,
                )
                val index = lines.indexOfFirst { it.variantID == addition.variantID }
                if (index < 0) {
                    lines.add(addition)
                } else {
                    // Quantities are summed: 4 plus 3 gives 7, while 6 plus 5 gives 11 and fails
                    // the check below.
                    lines[index] = addition.copy(
                        quantity = lines[index].quantity + addition.quantity,
                    )
                }
            }
            require(
                lines.size <= 48 &&
                    lines.all { it.quantity in 1..<10 },
            )
            val next = current.copy(updatedAtEpochMs = now(), lines = lines)
            // Once the save starts, the state update finishes even if the caller is cancelled.
            // Unlike persist, a failed save throws here and leaves the state unchanged.
            withContext(NonCancellable) {
                val raw = json.encodeToString(next)
                persistence.save(raw)
                // No revalidation is started here; the merged lines stay pending until
                // retryValidation runs.
                revalidationVersion += 1
                mutableState.value = mutableState.value.copy(
                    cart = next,
                    lineStates = pending(next),
                    persistenceStatus = CartPersistenceStatus.SAVED,
                    persistenceError = null,
                )
            }
        }
    }

    suspend fun increment(id: String) = mutate { it.incrementing(id, now()) }
    suspend fun decrement(id: String) = mutate { it.decrementing(id, now()) }
    suspend fun remove(id: String) = mutate { it.removing(id, now()) }

    suspend fun clearAfterPickupConfirmation() {
        mutex.withLock {
            // Throws IllegalStateException with "CART_STORAGE" if the empty cart cannot be saved.
            if (mutableState.value.cart != null) clearDurably()
        }
    }

    // Caller must hold the mutex. The in-memory cart changes only after the save succeeds.
    private suspend fun clearDurably() {
        val cleared = CartDocument.empty(now())
        check(persist(cleared)) { "CART_STORAGE" }
        revalidationVersion += 1
        mutableState.value = mutableState.value.copy(
            cart = cleared,
            lineStates = emptyMap(),
        )
    }

    // Re-saves the current cart, for example after an ERROR status.
    suspend fun retryPersistence() {
        mutex.withLock {
            val document = mutableState.value.cart ?: return
            persist(document)
        }
    }

    suspend fun retryValidation() {
        // Without a revalidator, lines keep the PENDING state set by mutate.
        val revalidator = revalidator ?: return
        val target = mutex.withLock {
            // This return leaves retryValidation itself, releasing the lock.
            val document = mutableState.value.cart ?: return
            if (document.lines.isEmpty()) return
            revalidationVersion to document
        }
        val (generation, document) = target
        try {
            // The request runs outside the lock so edits are not blocked while it waits.
            val response = revalidator.revalidate(document.lines.map {
                CartRevalidationInput(it.variantID, it.quantity)
            })
            mutex.withLock {
                // A request taken at version 3 is dropped if an increment meanwhile moved the
                // version to 4.
                if (generation != revalidationVersion || mutableState.value.cart != document) return
                // The pair's first value becomes the cart and its second the per-line states.
                val reconciled = reconcile(document, response, now())
                revalidationVersion += 1
                mutableState.value = mutableState.value.copy(
                    cart = reconciled.first,
                    lineStates = reconciled.second,
                )
                persist(reconciled.first)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            mutex.withLock {
                // On failure the lines are marked pending again, but only if nothing changed
                // meanwhile.
                if (generation == revalidationVersion && mutableState.value.cart == document) {
                    mutableState.value = mutableState.value.copy(lineStates = pending(document))
                }
            }
        }
    }

    // change runs under the lock and cannot suspend; it may set a notice itself, as add does.
    private suspend fun mutate(change: (CartDocument) -> CartDocument) {
        mutex.withLock {
            val current = mutableState.value.cart ?: return
            val next = change(current)
            // When nothing changed, there is no version bump, save or revalidation.
            if (next == current) return
            revalidationVersion += 1
            mutableState.value = mutableState.value.copy(
                cart = next,
                lineStates = pending(next),
                addError = null,
            )
            persist(next)
        }
        retryValidation()
    }

    // Caller must hold the mutex. It reports failure by returning false and setting ERROR, but
    // cancellation propagates and leaves SAVING in place.
    private suspend fun persist(document: CartDocument): Boolean {
        mutableState.value = mutableState.value.copy(
            persistenceStatus = CartPersistenceStatus.SAVING,
            persistenceError = null,
        )
        try {
            persistence.save(json.encodeToString(document))
            mutableState.value = mutableState.value.copy(
                persistenceStatus = CartPersistenceStatus.SAVED,
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            mutableState.value = mutableState.value.copy(
                persistenceStatus = CartPersistenceStatus.ERROR,
                persistenceError = "No pudimos guardar el último cambio en este dispositivo.",
            )
            return false
        }
        return true
    }

    // associate keeps one entry per variantID, so duplicate ids collapse into a single PENDING
    // entry.
    private fun pending(document: CartDocument) =
        document.lines.associate { it.variantID to CartLineState.PENDING }
}
