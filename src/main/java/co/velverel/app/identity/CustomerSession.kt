/*
 * Cleans a raw name by collapsing runs of whitespace into single spaces.
 */
package co.velverel.app.identity

import co.velverel.app.pickup.CustomerAccessTokenProvider
import co.velverel.app.pickup.PickupRecoverySession
import co.velverel.app.pickup.PickupRecoverySessionPort
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

internal fun normalizedCustomerName(raw: String?): String? {
    val value = raw?.trim()?.split(Regex("[\\s\\p{Z}]+"))?.joinToString(" ").orEmpty()
    return value.takeIf {
        // Empty, over 200 characters, containing '@' or a control character gives null.
        it.isNotEmpty() && it.length <= 200 && !it.contains('@') && it.none(Char::isISOControl)
    }
}

/*
 * Keeps one customer's OAuth session in storage as a JSON payload and hands request code snapshots
 * of it, each stamped with a generation number. All reads and writes run under one process-wide
 * monitor. Each storage scope gets a shared Guard that holds the generation counter, a refresh
 * mutex and the last known deadline. Writes that replace or drop the session go through mutate,
 * which bumps the generation so older snapshots stop matching. A token refresh rewrites the
 * payload and bumps only tokenRevision. Callers use captureForRequest or accessToken, and after a
 * rejected token they call refreshAfterUnauthorized with the rejected snapshot.
 */
class CustomerSession(
    private val storage: CustomerSessionStorage,
    private val historyCache: CustomerHistoryCache? = null,
    private val now: () -> Long = System::currentTimeMillis,
) : CustomerAccessTokenProvider, PickupRecoverySessionPort {
    // Sessions sharing a storage scope share one guard.
    private val guard = synchronized(monitor) {
        guards.getOrPut(storage.scopeKey) { Guard() }
    }
    /**
     * Bumped by every mutate (save, clear, expiry or revoke marker); a snapshot whose generation
     * differs no longer describes the stored session.
     */
    val generation = guard.generation.asStateFlow()
    /**
     * Bumped only after a successful token refresh, which leaves the generation unchanged.
     */
    val tokenRevision = guard.tokenRevision.asStateFlow()
    /**
     * Exchanges a refresh token for a new payload. While null, refreshIfNeeded does nothing and
     * capture turns an expired payload into the EXPIRED marker.
     */
    var refreshToken: (suspend (String) -> CustomerSessionPayload)? = null

    /**
     * The generation is read before taking the mutex and checked again under the monitor. A save
     * or clear that lands while this call waits therefore cancels the refresh instead of
     * overwriting the newer session.
     */
    suspend fun refreshIfNeeded(rejected: PickupRecoverySession? = null): Unit = withContext(Dispatchers.IO) {
        val refreshToken = refreshToken ?: return@withContext
        val observed = rejected?.generation ?: generation.value
        guard.refresh.withLock {
            val current = synchronized(monitor) {
                if (guard.failedMutation || generation.value != observed) return@withContext
                val decoded = runCatching { storage.loadStrict()?.let(::decode) }.getOrNull()
                    ?: return@withContext
                // With a rejected snapshot, refresh only if storage still holds that same owner
                // and token; another caller may already have replaced it.
                if (rejected != null && (
                        decoded.userID != rejected.ownerUserID ||
                            decoded.accessToken != rejected.accessToken
                        )) {
                    return@withContext
                }
                // Without a rejected session, refresh only when the token is close to expiry.
                if (rejected == null && decoded.expiresAt > now() + REFRESH_THRESHOLD_MILLIS) {
                    return@withContext
                }
                decoded
            }
            // The network exchange runs outside the monitor but inside NonCancellable, so a
            // rotated refresh token is persisted even if the caller is cancelled.
            withContext(NonCancellable) {
                try {
                    val refreshed = refreshToken(current.refreshToken)
                    // A response for another user, or one already expired, is treated like any
                    // other failure and leaves storage untouched.
                    if (refreshed.userID != current.userID || refreshed.expiresAt <= now()) {
                        error("SESSION_INVALID")
                    }
                    synchronized(monitor) {
                        if (generation.value != observed) return@synchronized
                        // The flag stays set if persist throws, which blocks capture until a later
                        // mutate succeeds.
                        guard.failedMutation = true
                        persist(refreshed)
                        guard.deadline = refreshed.expiresAt
                        guard.failedMutation = false
                        guard.tokenRevision.value += 1
                    }
                } catch (rejection: CustomerOAuthClientError.RefreshRejected) {
                    // A rejected refresh token replaces the session with the REVOKED marker,
                    // unless the generation moved on meanwhile. A storage failure here is
                    // swallowed but leaves failedMutation set.
                    synchronized(monitor) {
                        if (generation.value != observed) return@synchronized
                        runCatching {
                            mutate {
                                storage.save(REVOKED)
                                historyCache?.clear()
                            }
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (ignored: Exception) {
                }
            }
        }
    }

    /**
     * Returns the new snapshot only when the generation and owner are unchanged and the token
     * differs from the rejected one; otherwise null, so the caller does not retry with the same
     * credentials.
     */
    internal suspend fun refreshAfterUnauthorized(rejected: PickupRecoverySession): PickupRecoverySession? {
        refreshIfNeeded(rejected)
        return withContext(Dispatchers.IO) {
            val next = runCatching { capture() }.getOrNull()
            next?.takeIf {
                it.generation == rejected.generation &&
                    it.ownerUserID == rejected.ownerUserID &&
                    it.accessToken != null &&
                    it.accessToken != rejected.accessToken
            }
        }
    }

    /**
     * Returns null for a missing, undecodable or expired payload, or after a failed write, and
     * also for the EXPIRED and REVOKED markers, which fail decode.
     */
    fun displayName(): String? = synchronized(monitor) {
        runCatching {
            val payload = storage.loadStrict()?.let(::decode) ?: return@runCatching null
            if (guard.failedMutation || payload.expiresAt <= now()) return@runCatching null
            normalizedCustomerName(payload.displayName)
        }.getOrNull()
    }

    /**
     * Runs at most once per generation, and only when a refresher exists and no display name is
     * available. The captured snapshot is passed as rejected, so the refresh ignores the expiry
     * threshold.
     */
    suspend fun refreshAccountProfileIfNeeded() {
        val rejected = synchronized(monitor) {
            if (refreshToken == null || displayName() != null) return
            if (guard.profileCheckedGeneration == generation.value) return
            val session = runCatching { capture() }.getOrNull() ?: return
            if (session.ownerUserID == null) return
            guard.profileCheckedGeneration = session.generation
            session
        }
        refreshIfNeeded(rejected)
    }

    suspend fun captureForRequest(): PickupRecoverySession {
        val observed = generation.value
        refreshIfNeeded()
        return withContext(Dispatchers.IO) {
            val session = capture()
            // A refresh does not change the generation. This check fails only if a save, clear or
            // expiry marker landed between the two reads.
            if (session.generation != observed) error("SESSION_CHANGED")
            session
        }
    }

    /**
     * The stored state markers fail decode, so an expired or revoked marker gives false.
     */
    fun canRecover(): Boolean = synchronized(monitor) {
        refreshToken != null &&
            !guard.failedMutation &&
            runCatching { storage.loadStrict()?.let(::decode) }.getOrNull() != null
    }

    fun expirationDeadline(): Long? = synchronized(monitor) {
        // Called for its side effect of updating guard.deadline; its exceptions reach the caller.
        capture()
        guard.deadline
    }

    /**
     * An empty store gives a snapshot with null owner and token rather than an error.
     */
    override fun capture(): PickupRecoverySession = synchronized(monitor) {
        if (guard.failedMutation) error("SESSION_STORAGE")
        val value = storage.loadStrict()
        if (value != null) {
            if (value == REVOKED) error("SESSION_REVOKED")
            if (value == EXPIRED) error("SESSION_EXPIRED")
            val payload = decode(value) ?: error("SESSION_INVALID")
            if (payload.expiresAt <= now()) {
                // With a refresher, the expired payload is kept so refreshIfNeeded can still use
                // its refresh token.
                if (refreshToken == null) mutate {
                    storage.save(EXPIRED)
                    historyCache?.clear()
                }
                error("SESSION_EXPIRED")
            }
            // userID must be a lowercase hyphenated UUID whose version digit is 1–8 and whose
            // variant digit is 8, 9, a or b.
            if (payload.accessToken.isBlank() || !payload.userID.matches(UUID_PATTERN)) {
                error("SESSION_INVALID")
            }
            guard.deadline = payload.expiresAt
            return PickupRecoverySession(payload.userID, payload.accessToken, guard.generation.value)
        }
        guard.deadline = null
        PickupRecoverySession(null, null, guard.generation.value)
    }

    /**
     * Runs action under the monitor only while storage still matches the snapshot; a capture error
     * also gives false.
     */
    override fun withCurrent(snapshot: PickupRecoverySession, action: () -> Unit): Boolean =
        synchronized(monitor) {
            val current = runCatching { capture() }.getOrNull() ?: return false
            if (
                current.generation != snapshot.generation ||
                current.ownerUserID != snapshot.ownerUserID ||
                current.accessToken != snapshot.accessToken
            ) return false
            action()
            true
        }

    override suspend fun accessToken(): String? =
        try {
            captureForRequest().accessToken
        } catch (error: CancellationException) {
            throw error
        } catch (ignored: Exception) {
            null
        }

    /**
     * Always bumps the generation, so snapshots taken before the save stop matching.
     */
    fun save(payload: CustomerSessionPayload) = synchronized(monitor) {
        mutate { persist(payload) }
    }

    private fun persist(payload: CustomerSessionPayload) {
        storage.save(
            buildJsonObject {
                put("accessToken", payload.accessToken)
                put("refreshToken", payload.refreshToken)
                put("expiresAt", payload.expiresAt)
                put("userID", payload.userID)
                normalizedCustomerName(payload.displayName)?.let { put("displayName", it) }
            }.toString(),
        )
    }

    /**
     * The check and the save run under one monitor hold; after a true result the generation is
     * expected+1.
     */
    fun saveIfGeneration(payload: CustomerSessionPayload, expected: Long): Boolean =
        synchronized(monitor) {
            if (guard.generation.value != expected) return false
            save(payload)
            return true
        }

    /**
     * Returns false when delete or the history clear throws; the generation is still bumped and
     * failedMutation stays set.
     */
    fun clear(): Boolean = synchronized(monitor) {
        runCatching {
            mutate {
                storage.delete()
                historyCache?.clear()
            }
        }.isSuccess
    }

    // Bumps the generation and marks storage as failed until the action completes.
    private fun mutate(action: () -> Unit) {
        // The generation is bumped before the action runs, so even a failed write makes old
        // snapshots stale.
        guard.generation.value += 1
        guard.failedMutation = true
        guard.deadline = null
        try {
            action()
            guard.failedMutation = false
        } catch (e: Exception) {
            error("SESSION_STORAGE")
        }
    }

    /**
     * Rejects unknown keys other than displayName and any non-integer expiresAt; a non-string
     * displayName is dropped rather than failing the decode.
     */
    private fun decode(value: String): CustomerSessionPayload? = runCatching {
        val root = Json.parseToJsonElement(value).jsonObject
        val required = setOf("accessToken", "refreshToken", "expiresAt", "userID")
        require(root.keys.containsAll(required))
        require(root.keys.all { it in required || it == "displayName" })
        val expiresAtValue = root.getValue("expiresAt").jsonPrimitive
        require(!expiresAtValue.isString)
        CustomerSessionPayload(
            accessToken = root.stringField("accessToken"),
            refreshToken = root.stringField("refreshToken"),
            expiresAt = expiresAtValue.long,
            userID = root.stringField("userID"),
            displayName = normalizedCustomerName(
                runCatching { root["displayName"]?.jsonPrimitive?.takeIf { candidate -> candidate.isString }?.content }
                    .getOrNull(),
            ),
        )
    }.getOrNull()

    private fun JsonObject.stringField(key: String): String {
        val primitive = getValue(key).jsonPrimitive
        require(primitive.isString)
        return primitive.content
    }

    private class Guard {
        val generation = MutableStateFlow(0L)
        val tokenRevision = MutableStateFlow(0L)
        val refresh = Mutex()
        var failedMutation = false
        var deadline: Long? = null
        /**
         * The generation whose missing profile name already triggered a refresh.
         */
        var profileCheckedGeneration: Long? = null
    }

    private companion object {
        const val REFRESH_THRESHOLD_MILLIS = 60_000L
        const val EXPIRED = "{\"sessionState\":\"expired\"}"
        const val REVOKED = "{\"sessionState\":\"revoked\"}"
        val UUID_PATTERN = Regex("""[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}""")
        val monitor = Any()
        /**
         * Keys are held weakly, so a scope's Guard can be dropped once nothing else references its
         * scope key.
         */
        val guards = WeakHashMap<Any, Guard>()
    }
}
