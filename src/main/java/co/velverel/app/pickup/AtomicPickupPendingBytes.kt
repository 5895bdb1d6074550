/*
 * Stores one byte array through AtomicFile, which writes a .new file and renames it over the
 * target. A write syncs the data, commits it, reads it back to compare, and then fsyncs the
 * directory.
 */
package co.velverel.app.pickup

import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

internal class AtomicPickupPendingBytes(private val file: File) : PickupPendingBytes {
    private val atomicFile = AtomicFile(file)

    override fun read(): ByteArray? = try {
        atomicFile.openRead().use(InputStream::readBytes)
    } catch (missing: FileNotFoundException) {
        // Returns null only when the file, .bak and .new are all absent; otherwise the not-found
        // error propagates.
        if (file.path.existsStrict() || "${file.path}.bak".existsStrict() ||
            "${file.path}.new".existsStrict()
        ) {
            throw missing
        }
        null
    }

    override fun writeDurably(bytes: ByteArray) {
        val output = atomicFile.startWrite()
        // Once finishWrite has run, failWrite must not be called, because the new contents are
        // already committed.
        var completed = false
        try {
            output.write(bytes)
            output.flush()
            output.fd.sync()
            atomicFile.finishWrite(output)
            completed = true
            // Verify the committed contents, then sync the directory entry.
            require(!File("${file.path}.new").exists())
            require(read()?.contentEquals(bytes) == true)
            require(file.parentFile?.isDirectory == true)
            // Syncing the directory makes the rename itself durable, not only the file data.
            val descriptor = Os.open(
                requireNotNull(file.parent),
                OsConstants.O_RDONLY,
                0,
            )
            try {
                Os.fsync(descriptor)
            } finally {
                Os.close(descriptor)
            }
        } catch (exception: Exception) {
            if (!completed) atomicFile.failWrite(output)
            throw exception
        }
    }
}
