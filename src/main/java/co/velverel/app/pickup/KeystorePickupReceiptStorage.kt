/*
 * Keeps one string in private shared preferences as Base64 of an IV plus AES-GCM ciphertext, under
 * an Android Keystore key that is created on first use. load, save and delete are lenient: writes
 * use apply, and an unreadable value is deleted and reported as null. The checked variants commit
 * synchronously and then read back through a separate strict reader that uses the same preference
 * name and alias. They fail with SESSION_STORAGE when the commit fails or the read-back differs.
 */
package co.velverel.app.pickup

import android.annotation.SuppressLint
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class KeystorePickupReceiptStorage(
    context: Context,
    preferenceName: String = "co.velverel.pickup.receipt",
    private val keyAlias: String = "co.velverel.pickup.receipt.v1",
) : PickupReceiptStorage {
    private val preferences by lazy { context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE) }
    private val strictReader = AndroidLegacyPickupPendingSource(
        context = context,
        preferenceName = preferenceName,
        keyAlias = keyAlias,
    )

    internal fun loadStrict(): String? = strictReader.readOriginal()

    @SuppressLint("ApplySharedPref")
    internal fun saveChecked(value: String) {
        // Any exception raised for the current stored value stops the save before that value is
        // overwritten.
        loadStrict()
        check(preferences.edit().putString("encrypted", encrypt(value)).commit()) { "SESSION_STORAGE" }
        // Read-back proves that the committed value decrypts to exactly what was saved.
        check(loadStrict() == value) { "SESSION_STORAGE" }
    }

    @SuppressLint("ApplySharedPref")
    internal fun deleteChecked() {
        check(preferences.edit().remove("encrypted").commit()) { "SESSION_STORAGE" }
        check(loadStrict() == null) { "SESSION_STORAGE" }
    }

    override fun load(): String? {
        val encrypted = preferences.getString("encrypted", null) ?: return null
        // A value that fails to decode or decrypt, such as one written under a lost key, is
        // removed so that later loads return null.
        return runCatching { decrypt(encrypted) }.getOrElse {
            delete()
            null
        }
    }

    override fun save(value: String) =
        preferences.edit().putString("encrypted", encrypt(value)).apply()

    override fun delete() = preferences.edit().remove("encrypted").apply()

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        
        // The cipher picks its own IV, which is read back below and stored ahead of the
        // ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val ciphertext = cipher.doFinal(value.encodeToByteArray())
        return android.util.Base64.encodeToString(cipher.iv + ciphertext, android.util.Base64.NO_WRAP)
    }

    private fun decrypt(value: String): String {
        val combined = android.util.Base64.decode(value, android.util.Base64.NO_WRAP)
        // At least one byte beyond the 12-byte IV is required. A valid value also carries the
        // 16-byte tag.
        require(combined.size > IV_SIZE)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_LENGTH_BITS, combined.copyOfRange(0, IV_SIZE)))
        return cipher.doFinal(combined.copyOfRange(IV_SIZE, combined.size)).decodeToString()
    }

    private fun key(): SecretKey {
        // Looks up the alias first, so the key is generated once and reused after that.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_LENGTH_BITS = 128
    }
}
