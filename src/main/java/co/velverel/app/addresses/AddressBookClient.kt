/*
 * Calls the backend's my-addresses function to list, save and delete a customer's saved addresses.
 * Each public method builds a JSON action body and passes it to request. request takes a session
 * snapshot, sends the body through call, retries once after a token refresh, and then checks every
 * returned row before turning it into a SavedAddress. call performs the HTTP POST on the IO
 * dispatcher and turns error responses into AddressFailure codes. Every operation returns the full
 * address list carried in the response.
 */
package co.velverel.app.addresses

import co.velverel.app.config.AppConfiguration
import co.velverel.app.identity.CustomerSession

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * connectionFactory defaults to opening a real HttpURLConnection, and passing another function
 * replaces how connections are made.
 */
class AddressBookClient(
    private val configuration: AppConfiguration,
    val session: CustomerSession,
    private val connectionFactory: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    private suspend fun call(body: JSONObject, token: String): JSONObject = withContext(Dispatchers.IO) {
        val url = URL(configuration.baseUrl.toString().trimEnd('/') + "/functions/v1/my-addresses")
        val connection = connectionFactory(url)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.useCaches = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("apikey", configuration.publishableKey)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            connection.outputStream.use { it.write(bytes) }
            val code = connection.responseCode
            // A 401 is thrown before the body is read, so request can match this exact code and
            // refresh the token.
            if (code == 401) throw AddressFailure("ACCESS_TOKEN_REJECTED")
            val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                ?: throw AddressFailure("SERVICE_UNAVAILABLE")
            val parsed = JSONObject(raw)
            // A non-2xx response uses the body's error field as the failure code and falls back to
            // SERVICE_UNAVAILABLE, while a non-JSON body makes JSONObject throw instead.
            if (code !in 200..299) throw AddressFailure(parsed.optString("error", "SERVICE_UNAVAILABLE"))
            parsed
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun request(body: JSONObject): List<SavedAddress> {
        val started = session.captureForRequest()
        var current = started
        // A rejected token is refreshed once and the request is retried with the new one.
        val response = try {
            call(body, started.accessToken ?: throw AddressFailure("CUSTOMER_SESSION_REQUIRED"))
        } catch (failure: AddressFailure) {
            if (failure.code != "ACCESS_TOKEN_REJECTED") { throw failure }
            // Only one refresh is attempted. If it yields no session, the original rejection
            // propagates, and a second 401 after the refresh is not caught here.
            current = session.refreshAfterUnauthorized(started) ?: throw failure
            call(body, checkNotNull(current.accessToken))
        }
        // The response is discarded if the session was switched while the request ran.
        if (!session.withCurrent(current) { }) { throw AddressFailure("SESSION_CHANGED") }
        check(response.getString("apiVersion") == "v1")
        val rows = response.getJSONArray("data")
        // At most 50 rows are accepted. Each row must be valid, have a positive revision and a
        // UUID id, or check or UUID.fromString throws.
        check(rows.length() <= 50)
        val values = (0 until rows.length()).map { index ->
            rows.getJSONObject(index).let { row ->
                SavedAddress(
                    id = row.getString("id"),
                    revision = row.getInt("revision"),
                    label = row.getString("label"),
                    text = row.getString("text"),
                    instructions = row.getString("instructions"),
                    latitude = row.getDouble("latitude"),
                    longitude = row.getDouble("longitude"),
                    name = row.getString("name"),
                    phone = row.getString("phone"),
                )
            }.also { address ->
                check(address.valid && address.revision > 0)
                UUID.fromString(address.id)
            }
        }
        // Duplicate ids fail this check: three rows where two share an id give a set of size 2,
        // not 3.
        check(values.map { it.id }.toSet().size == values.size)
        return values
    }

    suspend fun list(): List<SavedAddress> = request(
        JSONObject().put("action", "list"),
    )

    suspend fun save(value: SavedAddress): List<SavedAddress> {
        // Invalid addresses are rejected locally before any network call is made.
        if (!value.valid) throw AddressFailure("INVALID_ADDRESS")
        return request(
            JSONObject()
                .put("action", "save")
                .put("id", value.id)
                .put("revision", value.revision)
                .put("noticeVersion", "address-book-v1")
                .put("address", value.content()),
        )
    }

    // Delete sends only the id and revision, with no address content.
    suspend fun delete(value: SavedAddress): List<SavedAddress> = request(
        JSONObject()
            .put("action", "delete")
            .put("id", value.id)
            .put("revision", value.revision),
    )
}

/*
 * Turns raw phone input into a +57 mobile number or null, and maps address-book failures to
 * Spanish user messages by their code. The save notice, phone hint and phone error strings sit
 * alongside for the address form.
 */
// Normalizes a Colombian mobile number to the +57 form; input made only of spaces yields "".
fun normalizedAddressPhone(raw: String): String? {
  val digits = raw.filterNot { it in " -()" }
  // Input made only of separators, such as "--", filters to empty but is not all spaces, so it
  // yields null instead of "".
  if (digits.isEmpty()) return if (raw.all { it == ' ' }) "" else null
  return when {
    // Each pattern must match the whole string. For example, "300 111-2233" becomes 3001112233 and
    // then +573001112233. A bare 57 prefix gets a plus, and a +57 prefix is kept as is.
    Regex("3[0-9]{9}").matches(digits) -> "+57$digits"
    Regex("573[0-9]{9}").matches(digits) -> "+$digits"
    Regex("\\+573[0-9]{9}").matches(digits) -> digits
    else -> null
  }
}

/**
 * Uses the code of an AddressFailure first, then the message of an IllegalStateException. Any
 * other exception or unknown code falls to the generic retry message.
 */
fun addressBookMessage(error: Exception): String =
  when ((error as? AddressFailure)?.code ?: (error as? IllegalStateException)?.message) {
    "SESSION_CHANGED", "SESSION_REVOKED", "ACCESS_TOKEN_REJECTED",
    "CUSTOMER_SESSION_REQUIRED", "SESSION_EXPIRED",
    -> "Inicia sesión para consultar tus direcciones."
    "ADDRESS_LIMIT" -> "Puedes guardar hasta 50 direcciones. Elimina una antes de añadir otra."
    "ADDRESS_CHANGED" ->
      "Esta dirección cambió en otro dispositivo. Vuelve a Mis direcciones y ábrela de nuevo."
    "ADDRESS_DELETED" -> "Esta dirección ya fue eliminada. Vuelve a Mis direcciones."
    "INVALID_REQUEST", "INVALID_ADDRESS" -> "Revisa la dirección, el punto y el contacto opcional."
    else -> "No pudimos confirmar el cambio. Conservamos tus datos aquí; reintenta o vuelve a consultar Mis direcciones."
  }

const val ADDRESS_SAVE_NOTICE =
  "Al guardar, conservamos esta dirección y el contacto opcional en tu cuenta para próximos pedidos, hasta que la elimines o se elimine tu cuenta. Guardarla no garantiza cobertura."

const val ADDRESS_PHONE_HINT =
  "10 dígitos, por ejemplo 3001112233. Agregamos +57 automáticamente."

const val ADDRESS_PHONE_ERROR =
  "Escribe un celular colombiano de 10 dígitos o déjalo vacío."
