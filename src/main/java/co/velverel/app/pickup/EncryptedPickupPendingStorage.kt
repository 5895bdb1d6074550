/*
 * Stores one pending pickup string as a versioned AES-GCM envelope in a byte store, using a key
 * from the key provider and a fixed AAD. Reads and writes share one lock across all instances, and
 * safe turns any exception into a STORAGE failure. A write first re-reads any existing envelope,
 * and it creates a key only when no bytes are stored yet.
 */
package co.velverel.app.pickup

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class EncryptedPickupPendingStorage(
    private val bytes: PickupPendingBytes,
    private val keys: PickupPendingKeys,
    private val aad: ByteArray = journalAad,
) : PickupPendingStorage {
    override fun read(): String? = synchronized(lock) { safe {
        val encoded = bytes.read() ?: return@safe null
        // Sobre: versión (1 byte) + IV (12 bytes) + texto cifrado con tag GCM (16 bytes)
        require(encoded.size >= 29 &&
            encoded[0] == 1.toByte())
        val key = requireNotNull(keys.existing())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(
                128,
                encoded.copyOfRange(1, 13),
            ),
        )
        cipher.updateAAD(aad)
        cipher.doFinal(encoded.copyOfRange(13, encoded.size)).decodeToString(throwOnInvalidSequence = true)
    } }

    override fun writeDurably(value: String) = synchronized(lock) { safe {
        val encoded = bytes.read()
        // Existing data must decrypt before it is overwritten.
        if (encoded != null) read()
        val key = keys.existing() ?: run {
            // Stored bytes without their key would be unreadable, so a new key is never created
            // over old data.
            check(encoded == null) { "Missing key" }
            keys.create()
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        require(cipher.iv.size == 12)
        cipher.updateAAD(aad)
        val envelope = byteArrayOf(1) +
            cipher.iv +
            cipher.doFinal(value.encodeToByteArray())
        bytes.writeDurably(envelope)
    } }

    private fun <T> safe(block: () -> T): T = try { block() }
    catch (_: Exception) { fail(PickupJournalFailure.Reason.STORAGE) }

    private companion object {
        val lock = Any()
        val journalAad = "co.velverel.pickup.pending.journal.envelope.v1".encodeToByteArray()
    }
}
