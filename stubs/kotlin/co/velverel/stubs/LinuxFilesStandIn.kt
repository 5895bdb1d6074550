/*
 * Device stand-in (not the real Android system calls): Robolectric's libcore.io.Linux shadow
 * answers stat for a missing file as if it were there and cannot open a directory, so the app's
 * durable files (stat for ENOENT, fsync of the folder) fail under it. This shadow keeps that
 * shadow and mends those two; src/test/resources/robolectric.properties sets it for every test.
 */
package co.velverel.stubs

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class LinuxFilesStandIn : ShadowLinux() {
    @Implementation
    override fun stat(path: String): StructStat =
        if (File(path).exists()) super.stat(path) else throw ErrnoException("stat", OsConstants.ENOENT)

    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
