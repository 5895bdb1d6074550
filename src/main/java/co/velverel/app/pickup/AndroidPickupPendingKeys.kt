/*
 * Finds or generates a 256-bit AES-GCM Keystore key under one alias, usable for both encryption
 * and decryption.
 */
package co.velverel.app.pickup

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class AndroidPickupPendingKeys(private val alias: String) : PickupPendingKeys {
    /**
     * Each call gets and loads a fresh AndroidKeyStore instance; load(null) needs no password.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore")
        .apply { load(null) }

    /**
     * Null when the alias is absent; an alias that holds a non-secret key throws instead.
     */
    override fun existing(): SecretKey? = store()
        .takeIf { it.containsAlias(alias) }
        ?.let { requireNotNull(it.getKey(alias, null) as? SecretKey) }

    /**
     * Reuses an existing key, and a new key requires randomized encryption, so the Keystore
     * chooses the IV when encrypting.
     */
    override fun create(): SecretKey = existing() ?: KeyGenerator
        .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        .apply {
            init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
        }
        .generateKey()
}
