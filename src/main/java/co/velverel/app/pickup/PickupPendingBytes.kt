/*
 * Abstracts reading and durably writing pending pickup bytes. A read may return null.
 */
package co.velverel.app.pickup

import android.system.ErrnoException
import java.io.FileNotFoundException
import java.io.IOException

interface PickupPendingBytes {
    @Throws(ErrnoException::class, FileNotFoundException::class)
    fun read(): ByteArray?

    @Throws(ErrnoException::class, IOException::class)
    fun writeDurably(bytes: ByteArray)
}
