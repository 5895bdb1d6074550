/*
 * Holds a response's status code and its body bytes, which are empty when there is no body.
 */
package co.velverel.app.network

data class HttpResponse(
    val statusCode: Int,
    val body: ByteArray,
)
