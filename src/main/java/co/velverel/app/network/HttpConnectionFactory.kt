/*
 * Opens an HttpConnection for a URL, so callers can swap the transport implementation.
 */
package co.velverel.app.network

import java.io.IOException
import java.net.URI

fun interface HttpConnectionFactory {
    @Throws(IOException::class)
    fun open(url: URI): HttpConnection
}
