/*
 * Keeps one customer session string in a current store and moves it once from a legacy source,
 * with every call serialized on one lock that all instances share. Reads prefer the current store
 * and treat the signed-out marker as no session. Each write is read back and throws
 * SESSION_STORAGE if it does not match.
 */
package co.velverel.app.identity

import co.velverel.app.pickup.PickupPendingStorage

class DurableCustomerSessionStorage(
    private val current: PickupPendingStorage,
    private val legacy: LegacyCustomerSessionSource,
) {
    fun loadStrict(): String? = synchronized(lock) {
        current.read()?.let { stored -> return stored.takeUnless { it == SIGNED_OUT } }
        val value = legacy.loadStrict() ?: return null
        persist(value)
        removeLegacy()
        value
    }

    fun save(value: String) = synchronized(lock) {
        require(value != SIGNED_OUT)
        replace(value)
    }

    fun delete() = synchronized(lock) { replace(SIGNED_OUT) }

    private fun replace(value: String) {
        current.read()
        persist(value)
        // Legacy read failures are ignored here, so a broken legacy store never blocks saving or
        // signing out.
        if (runCatching { legacy.loadStrict() }.getOrNull() != null) removeLegacy()
    }

    private fun persist(value: String) {
        current.writeDurably(value)
        if (current.read() != value) error("SESSION_STORAGE")
    }

    private fun removeLegacy() {
        runCatching { legacy.deleteChecked() }
    }

    private companion object {
        // Stored in place of a session so that loading stops without falling back to the legacy source.
        const val SIGNED_OUT = """{"sessionState":"signedOut"}"""
        val lock = Any()
    }
}
