/*
 * Carries an error code as both property and message, which addressBookMessage matches on.
 */
package co.velverel.app.addresses

class AddressFailure(
  val code: String,
) : Exception(code)
