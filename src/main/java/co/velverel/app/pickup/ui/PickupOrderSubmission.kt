/*
 * Submits a pickup order and reports every result by writing to Compose state holders. A pending
 * recovery outcome is shown instead, enabled recovery creates its order from a cart snapshot, and
 * otherwise a stored attempt is begun and submitted. Success clears cart, draft and attempt.
 */
package co.velverel.app.pickup.ui

import co.velverel.app.cart.CartDocument
import co.velverel.app.cart.CartStore
import co.velverel.app.identity.CustomerPrivacyAuthorizationError
import co.velverel.app.pickup.PickupAttemptStore
import co.velverel.app.pickup.PickupOrderClient
import co.velverel.app.pickup.PickupOrderConfirmation
import co.velverel.app.pickup.PickupOrderError
import co.velverel.app.pickup.PickupOrderRequest
import co.velverel.app.pickup.PickupRecoveryActions
import co.velverel.app.pickup.PickupRecoveryOutcome
import co.velverel.app.pickup.PickupRequestDraft
import co.velverel.app.pickup.PickupRequestDraftStore
import java.util.concurrent.CancellationException

internal suspend fun submitPickupRequest(
    recovery: PickupRecoveryActions?,
    cart: CartStore,
    cartDoc: CartDocument,
    request: PickupOrderRequest,
    attemptStore: PickupAttemptStore,
    client: PickupOrderClient,
    draftStore: PickupRequestDraftStore,
    onConfirmed: (PickupOrderConfirmation, String) -> Unit,
    hasCurrentReceipt: () -> Boolean,
    onOpenExistingReceipt: () -> Unit,
    onRecoveryOutcome: (PickupRecoveryOutcome?) -> Unit,
    currentSubmitting: () -> Boolean,
    currentError: () -> PickupOrderError?,
    onSubmitting: (Boolean) -> Unit,
    onError: (PickupOrderError?) -> Unit,
    onDraft: (PickupRequestDraft) -> Unit,
    currentDraft: () -> PickupRequestDraft,
) {
    try {
        val currentRecoveryOutcome = recovery?.inspect() ?: PickupRecoveryOutcome.EMPTY
        // A null recovery counts as EMPTY, so only a real pending outcome stops the submit here.
        if (currentRecoveryOutcome != PickupRecoveryOutcome.EMPTY) {
            onRecoveryOutcome(currentRecoveryOutcome)
            return
        }
        if (recovery?.enabled == true) {
            // The recovery order is only created if the cart has not changed since the screen opened.
            val (currentDocument, snapshot) = cart.recoverySnapshot()
            // A changed cart document or a cart not readyForPickup yields InvalidRequest.
            if (currentDocument != cartDoc || !cart.state.value.readyForPickup) {
                onError(PickupOrderError.InvalidRequest)
                return
            }
            onRecoveryOutcome(recovery.create(request, snapshot))
            return
        }
        // The fingerprint covers the draft and cart lines; the attempt's idempotency key and
        // tracking token replace idempotencyKey and trackingToken in the copy sent.
        val accepted = attemptStore.begin(
            requestFingerprint(
                draft = currentDraft(),
                items = request.items,
            ),
        )
        val confirmed = client.submit(
            request.copy(
                idempotencyKey = accepted.idempotencyKey,
                trackingToken = accepted.trackingToken,
            ),
        )
        // Local state is cleared only after submit returns without throwing.
        cart.clearAfterPickupConfirmation()
        draftStore.clear()
        attemptStore.clear()
        onConfirmed(confirmed, accepted.trackingToken)
    } catch (failure: PickupOrderError) {
        // AlreadyRegistered opens the receipt only when one is current; otherwise it is shown as
        // the error.
        if (failure == PickupOrderError.ClosedAttempt) attemptStore.clear()
        if (failure == PickupOrderError.AlreadyRegistered && hasCurrentReceipt()) {
            onOpenExistingReceipt()
            return
        }
        onError(failure)
    } catch (cancelled: CancellationException) {
        // Rethrown so the broad Exception handler below never turns coroutine cancellation into an
        // error state.
        throw cancelled
    } catch (failure: CustomerPrivacyAuthorizationError) {
        onError(PickupOrderError.Unavailable)
    } catch (failure: Exception) {
        if (recovery?.enabled == true) {
            onRecoveryOutcome(PickupRecoveryOutcome.STORAGE_ERROR)
        } else {
            onError(PickupOrderError.Unavailable)
        }
    } finally {
        // Runs on every exit, including the early returns, so submitting is always reset.
        onSubmitting(false)
    }
}
