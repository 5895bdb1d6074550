/*
 * The cart as pickup recovery sees it: emptied after a recovered order only when it still holds
 * the snapshot whose fingerprint was submitted.
 */
package co.velverel.app.pickup

interface PickupRecoveryCartPort {
    suspend fun clearIfUnchanged(fingerprint: String)
}
