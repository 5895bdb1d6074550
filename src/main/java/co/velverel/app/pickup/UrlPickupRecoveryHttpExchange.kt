/*
 * Sends a pickup recovery request as one POST over HttpURLConnection and returns its status,
 * headers and body as a PickupRecoveryHttpResponse. The work runs on the injected dispatcher and
 * checks for cancellation between blocking steps. The body is read only for 2xx replies and is
 * capped at 65,536 bytes. Other errors become UNAVAILABLE, and the connection is disconnected on
 * every path.
 */
package co.velverel.app.pickup

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class UrlPickupRecoveryHttpExchange(
    private val open: (URI) -> HttpURLConnection = { uri ->
        uri.toURL().openConnection() as HttpURLConnection
    },
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : PickupRecoveryHttpExchange {
    override suspend fun execute(request: PickupRecoveryHttpRequest): PickupRecoveryHttpResponse =
        withContext(dispatcher) {
            var connection: HttpURLConnection? = null
            try {
                currentCoroutineContext().ensureActive()
                connection = open(request.url)
                connection.requestMethod = "POST"
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                // Redirects are not followed, so a 3xx status is returned as-is with an empty
                // body.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.doOutput = true
                request.headers.forEach { (name, value) ->
                    connection.setRequestProperty(name, value)
                }
                currentCoroutineContext().ensureActive()
                connection.outputStream.use { output ->
                    output.write(request.body)
                }

                val status = connection.responseCode
                // Keys are filtered because the status line can appear under a null key; only the
                // first value of each header is kept.
                val headers = connection.headerFields
                    .filterKeys { it != null }
                    .mapValues { (_, values) -> values.firstOrNull().orEmpty() }
                val body =
                    if (status !in 200..299) {
                        // The body of a non-success response is not read.
                        currentCoroutineContext().ensureActive()
                        ByteArray(0)
                    } else {
                        val input = connection.inputStream
                        val output = ByteArrayOutputStream()
                        if (input != null) {
                            input.use { stream ->
                                val buffer = ByteArray(4_096)
                                while (true) {
                                    currentCoroutineContext().ensureActive()
                                    val read = stream.read(buffer)
                                    if (read < 0) {
                                        break
                                    }
                                    // The cap is checked before writing, so exactly 65,536 bytes
                                    // pass, while 65,000 held plus a 1,000-byte read (66,000)
                                    // fails as INVALID_RESPONSE.
                                    if (output.size() + read > 65_536) {
                                        throw PickupRecoveryFailure(
                                            PickupRecoveryFailure.Reason.INVALID_RESPONSE,
                                        )
                                    }
                                    output.write(buffer, 0, read)
                                }
                            }
                        }
                        currentCoroutineContext().ensureActive()
                        output.toByteArray()
                    }

                PickupRecoveryHttpResponse(
                    status = status,
                    headers = headers,
                    body = body,
                )
            } catch (failure: CancellationException) {
                // Cancellation is rethrown untouched so it is not turned into UNAVAILABLE by the
                // catch-all below.
                throw failure
            } catch (failure: PickupRecoveryFailure) {
                // Lets the size-cap failure keep its INVALID_RESPONSE reason.
                throw failure
            } catch (_: Exception) {
                // Any other error is reported as unavailable, without its detail.
                throw PickupRecoveryFailure(PickupRecoveryFailure.Reason.UNAVAILABLE)
            } finally {
                // Connection is null if open failed; runCatching keeps a disconnect error from
                // replacing the result or the exception in flight.
                runCatching { connection?.disconnect() }
            }
        }
}
