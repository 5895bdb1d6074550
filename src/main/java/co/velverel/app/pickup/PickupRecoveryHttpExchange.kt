/*
 * One HTTP exchange of the recovery transport: a POST with its url, headers and body, answered by
 * a status, the first value of each response header and the body.
 */
package co.velverel.app.pickup

import java.net.URI

interface PickupRecoveryHttpExchange {
    suspend fun execute(request: PickupRecoveryHttpRequest): PickupRecoveryHttpResponse
}

class PickupRecoveryHttpRequest(val url: URI, val headers: Map<String, String>, val body: ByteArray)

class PickupRecoveryHttpResponse(val status: Int, val headers: Map<String, String>, val body: ByteArray)
