/*
 * Abstracts one HTTP exchange: configure method, timeouts and headers, write the body, read the
 * response, then close.
 */
package co.velverel.app.network

import java.io.IOException
import java.net.ProtocolException
import java.net.URI

interface HttpConnection {
    var openedUrl: URI
    @set:Throws(ProtocolException::class)
    var method: String
    var connectTimeoutMillis: Int
    var readTimeoutMillis: Int
    val headers: MutableMap<String, String>

    @Throws(IOException::class)
    fun write(body: ByteArray)
    /**
     * Read after write, yielding the status and body bytes.
     */
    @Throws(IOException::class)
    fun response(): HttpResponse
    fun close()
}
