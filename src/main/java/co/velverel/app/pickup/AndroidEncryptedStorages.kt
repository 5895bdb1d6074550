/*
 * Builds encrypted storages in noBackupFilesDir, each with its own file and Keystore alias, and
 * provides a strict existence check.
 */
package co.velverel.app.pickup

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File

fun androidRecoveryReceiptStorage(context: Context): PickupPendingStorage =
    EncryptedPickupPendingStorage(
        AtomicPickupPendingBytes(
            File(
                context.applicationContext.noBackupFilesDir,
                "pickup-recovery-receipt-v1.enc",
            ),
        ),
        AndroidPickupPendingKeys("co.velverel.pickup.recovery.receipt.v1"),
    )

/**
 * Unlike the receipt storage, this one also passes a fixed byte string to
 * EncryptedPickupPendingStorage.
 */
fun androidCustomerSessionStorage(context: Context): PickupPendingStorage =
    EncryptedPickupPendingStorage(
        AtomicPickupPendingBytes(
            File(
                context.applicationContext.noBackupFilesDir,
                "customer-session-v2.enc",
            ),
        ),
        AndroidPickupPendingKeys("co.velverel.customer.session.v2"),
        "co.velverel.customer.session.envelope.v1".encodeToByteArray(),
    )

/**
 * Uses stat, so only ENOENT means absent; any other errno, such as a permission error, is rethrown
 * rather than treated as missing.
 */
internal fun String.existsStrict() = try {
    Os.stat(this)
    true
} catch (exception: ErrnoException) {
    when (exception.errno) {
        OsConstants.ENOENT -> false
        else -> throw exception
    }
}
