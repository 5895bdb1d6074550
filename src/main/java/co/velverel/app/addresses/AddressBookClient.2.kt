/*
 * Turns raw phone input into a +57 mobile number or null, and maps address-book failures to
 * Spanish user messages by their code. The save notice, phone hint and phone error strings sit
 * alongside for the address form.
 */
package co.velverel.app.addresses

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
