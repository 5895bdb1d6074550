/*
 * Adapts HttpURLConnection to HttpConnection: setters pass the method and timeouts on at once,
 * headers are buffered and copied at write time, and the response body comes from the input or
 * error stream.
 */
package co.velverel.app.network

import java.net.HttpURLConnection
import java.net.URI
import java.util.LinkedHashMap

/** Production [HttpConnection] backed by [HttpURLConnection]. */
class UrlHttpConnection(url: URI) : HttpConnection {
    private val connection = url.toURL().openConnection() as HttpURLConnection

    override var openedUrl: URI = url

    /**
     * Only assignments reach the connection; the initial value is just stored in the field.
     */
    override var method: String = "POST"
        set(value) {
            field = value
            connection.requestMethod = value
        }

    override var connectTimeoutMillis: Int = 0
        set(value) {
            field = value
            connection.connectTimeout = value
        }

    override var readTimeoutMillis: Int = 0
        set(value) {
            field = value
            connection.readTimeout = value
        }

    override val headers: LinkedHashMap<String, String> = LinkedHashMap()

    override fun write(body: ByteArray) {
        connection.doOutput = true
        // Headers added after this point are not sent.
        headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        connection.outputStream.use { it.write(body) }
    }

    override fun response(): HttpResponse {
        val code = connection.responseCode
        // Non-2xx bodies come from errorStream, which may be null, giving an empty body.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
        return HttpResponse(code, bytes)
    }

    override fun close() {
        connection.disconnect()
    }
}
