/*
 * Submits one privacy-right request and reports the result through two Compose states: a busy flag
 * held true while the client call runs, and a Spanish message that quotes the receipt's public id
 * on success.
 */
package co.velverel.app.ui

import androidx.compose.runtime.MutableState

import co.velverel.app.identity.CustomerPrivacyRequestClient
import co.velverel.app.identity.CustomerPrivacyRequestError
import co.velverel.app.identity.CustomerPrivacyRight

internal suspend fun submitPrivacyRequest(
    submittingPrivacyRequest: MutableState<Boolean>,
    privacyRequestMessage: MutableState<String?>,
    privacyRequestClient: CustomerPrivacyRequestClient,
    right: CustomerPrivacyRight,
) {
    submittingPrivacyRequest.value = true
    privacyRequestMessage.value = null
    // runCatching turns any failure into a message; an expired session gets its own text telling
    // the user to sign in again.
    runCatching { privacyRequestClient.submit(right) }
        .onSuccess { receipt ->
            privacyRequestMessage.value =
                "Solicitud ${receipt.publicId} recibida. Te contactaremos por el canal verificado cuando sea necesario."
        }
        .onFailure { error ->
            privacyRequestMessage.value = when (error) {
                is CustomerPrivacyRequestError.SessionRequired ->
                    "Tu sesión venció. Inicia sesión de nuevo para enviar la solicitud."
                else -> "No pudimos registrar la solicitud ahora. Inténtalo de nuevo."
            }
        }
    submittingPrivacyRequest.value = false
}
