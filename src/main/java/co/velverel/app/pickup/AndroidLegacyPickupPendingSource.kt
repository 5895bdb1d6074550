/*
 * Recovers one encrypted string from an Android shared-preferences XML file, reading the .bak copy
 * first when it exists. The XML is parsed strictly. The text is then Base64-decoded and
 * AES-GCM-decrypted with a Keystore key looked up by alias. A missing file or entry gives null,
 * and any other problem is routed to fail with reason STORAGE.
 */
package co.velverel.app.pickup

import android.content.Context
import android.util.Base64
import android.util.Xml
import java.io.File
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.xmlpull.v1.XmlPullParser

class AndroidLegacyPickupPendingSource(
    context: Context,
    preferenceName: String,
    keyAlias: String,
) : PickupLegacyPendingSource {
    /**
     * Built as a path under dataDir so the XML can be parsed directly rather than loaded through
     * SharedPreferences.
     */
    private val preferenceFile = File(
        context.applicationContext.applicationInfo.dataDir,
        "shared_prefs/$preferenceName.xml",
    )
    private val keys = AndroidPickupPendingKeys(keyAlias)

    constructor(context: Context) : this(
        context,
        "co.velverel.pickup.attempt",
        "co.velverel.pickup.attempt.v1",
    )

    override fun readOriginal(): String? = try {
        readEncryptedPreference()?.let { encoded ->
            val bytes = Base64.decode(encoded, Base64.NO_WRAP)
            // 12 IV bytes plus the 16-byte tag from the 128-bit tag length give 28, the size of a
            // payload with empty plaintext.
            require(bytes.size >= 28)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Payload layout: 12-byte IV followed by ciphertext and GCM tag.
            cipher.init(
                Cipher.DECRYPT_MODE,
                requireNotNull(keys.existing()),
                GCMParameterSpec(128, bytes.copyOfRange(0, 12)),
            )
            // Malformed UTF-8 throws here instead of being replaced, so it also ends in STORAGE.
            cipher.doFinal(bytes.copyOfRange(12, bytes.size)).decodeToString(
                throwOnInvalidSequence = true,
            )
        }
    } catch (_: Exception) {
        // This catches parse errors, a missing key, a failed tag check and non-ENOENT stat errors
        // alike.
        fail(PickupJournalFailure.Reason.STORAGE)
    }

    private fun readEncryptedPreference(): String? {
        // A leftover backup file takes precedence over the primary preferences file.
        val source = listOf(File("${preferenceFile.path}.bak"), preferenceFile)
            .firstOrNull { it.path.existsStrict() } ?: return null
        return source.inputStream().use(::parsePreference)
    }

    private fun parsePreference(input: InputStream): String? {
        val parser = Xml.newPullParser()
        parser.setInput(input, "UTF-8")
        var root = false
        var text = false
        val value = StringBuilder()
        // Accepts only a root map without attributes that holds at most one string named
        // encrypted; deeper tags, a repeated entry and other token types throw.
        while (true) when (parser.nextToken()) {
            XmlPullParser.START_TAG -> when (parser.depth) {
                1 -> {
                    require(!root && parser.name == "map" && parser.attributeCount == 0)
                    root = true
                }
                2 -> {
                    require(
                        root &&
                            !text &&
                            parser.name == "string" &&
                            parser.attributeCount == 1 &&
                            parser.getAttributeValue(null, "name") == "encrypted",
                    )
                    text = true
                }
                else -> error("Invalid legacy preferences")
            }
            // Text inside the encrypted string may arrive in several chunks, so it is accumulated;
            // text anywhere else must be blank.
            XmlPullParser.TEXT, XmlPullParser.CDSECT, XmlPullParser.IGNORABLE_WHITESPACE ->
                if (parser.depth == 2 && text) {
                    value.append(parser.text)
                } else {
                    require(parser.text.isBlank())
                }
            XmlPullParser.END_TAG, XmlPullParser.COMMENT -> Unit
            XmlPullParser.END_DOCUMENT -> {
                require(root)
                return if (text) value.toString() else null
            }
            else -> error("Unsupported legacy XML")
        }
    }
}
