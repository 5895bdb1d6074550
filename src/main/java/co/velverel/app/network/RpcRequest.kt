package co.velverel.app.network

import kotlinx.serialization.json.JsonObject

/**
 * An RPC call: the function name and the JSON object sent as the POST body.
 */
data class RpcRequest(
    val rpc: String,
    val body: JsonObject,
)
