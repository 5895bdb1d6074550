/*
 * Keeps the pickup pending journal as an encrypted file in noBackupFilesDir that is replaced
 * atomically, and forwards read and writeDurably to EncryptedPickupPendingStorage with its own
 * Keystore alias.
 */
package co.velverel.app.pickup

import android.content.Context
import java.io.File

class AndroidPickupPendingStorage(context: Context) : PickupPendingStorage {
    private val storage = EncryptedPickupPendingStorage(
        AtomicPickupPendingBytes(
            File(
                context.applicationContext.noBackupFilesDir,
                "pickup-pending-journal-v1.enc",
            ),
        ),
        AndroidPickupPendingKeys("co.velverel.pickup.pending.journal.v1"),
    )

    override fun read() = storage.read()

    override fun writeDurably(value: String) = storage.writeDurably(value)
}
