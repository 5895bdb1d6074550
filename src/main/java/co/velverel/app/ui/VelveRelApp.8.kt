/*
 * Builds the pickup route: it reads caller-owned receipt, ownership, generation and cart state and
 * renders a receipt screen, with an optional deliveries link and a save-error notice. Receipt
 * changes go one of two ways: to a recovery-store task launched on the given scope, or to a direct
 * save. When recovery actions exist, the content is wrapped in a recovery entry whose onRecovered
 * launches a recovery task. The callbacks write back into the shared state holders rather than
 * returning results.
 */
package co.velverel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import co.velverel.app.delivery.DeliveryClient
import co.velverel.app.identity.CustomerSession
import co.velverel.app.notifications.PickupPushController
import co.velverel.app.pickup.OwnedPickupReceipt
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.PickupReceiptStore
import co.velverel.app.pickup.PickupRecoveryActions
import co.velverel.app.pickup.PickupRecoveryReceiptStore
import co.velverel.app.pickup.PickupTrackingClient
import co.velverel.app.pickup.ui.PickupReceiptScreen
import co.velverel.app.pickup.ui.PickupRecoveryEntry
import co.velverel.app.ui.design.CommerceNotice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Nullable collaborators switch features off: a null deliveryClient hides the deliveries link, a
 * null pickupRecovery skips the recovery wrapper, and a null pickupRecoveryStore forces the
 * direct-save path.
 */
@Composable
private fun PickupRoute(
    navController: NavHostController,
    scope: CoroutineScope,
    session: CustomerSession,
    selectedTab: MutableState<String>,
    pickupRecovery: PickupRecoveryActions?,
    pickupRecoveryStore: PickupRecoveryReceiptStore?,
    pickupReceipt: MutableState<PickupReceipt?>,
    ownedPickupReceipt: MutableState<OwnedPickupReceipt?>,
    savedPickupReceipt: MutableState<Boolean>,
    deliveryClient: DeliveryClient?,
    pickupTrackingClient: PickupTrackingClient?,
    pickupReceiptStore: PickupReceiptStore,
    pickupPush: PickupPushController?,
    pickupGeneration: State<Long>,
    cart: State<CartState>,
) {
    // Held as a lambda so the same content can either be handed to the recovery entry or invoked
    // directly at the end.
    val pickupContent: @Composable () -> Unit = {
        Column(modifier = Modifier.fillMaxSize()) {
            if (deliveryClient != null) {
                TextButton(onClick = { navController.navigate("deliveries") }) {
                    Text("Ver entregas")
                }
            }
            if (isSaveErrorShown(state = savedPickupReceipt)) {
                CommerceNotice(
                    "Comprobante guardado",
                    "No pudimos leer o actualizar el comprobante de forma segura. Vuelve a intentarlo; no hemos borrado sus datos.",
                    true,
                )
            }
            // Restart the receipt screen whenever the session generation or the owned attempt changes.
            key(currentGeneration(state = pickupGeneration), readOwnedReceipt(state = ownedPickupReceipt)?.attemptKey) {
                val owned = readOwnedReceipt(state = ownedPickupReceipt)
                PickupReceiptScreen(
                    // An owned receipt from an older generation must not show the stored receipt.
                    receipt = readPickupReceipt(state = pickupReceipt)
                        .takeUnless {
                            // For example, owned.generation 3 with current generation 4 passes
                            // null. Matching generations, or no owned receipt, pass the stored
                            // receipt through.
                            owned != null && owned.generation != currentGeneration(state = pickupGeneration)
                        },
                    trackingClient = pickupTrackingClient.takeUnless {
                        // Tracking is withheld only when an owned receipt exists and recovery is
                        // absent or not enabled. With no owned receipt the client passes
                        // unchanged, even if it is null.
                        owned != null && pickupRecovery?.enabled != true
                    },
                    dispatchIntentsAllowed = true,
                    onReceiptChange = { updatedReceipt ->
                        val store = pickupRecoveryStore
                        if (owned != null && store != null) {
                            // Owned receipts with a recovery store are updated asynchronously. The
                            // owned value captured inside this key block is passed in, so the task
                            // targets the attempt that was composed.
                            scope.launch { receiptUpdateTask(recoveryStore = store, owned = owned, updatedReceipt = updatedReceipt, session = session, savedPickupReceipt = savedPickupReceipt, pickupReceipt = pickupReceipt, ownedPickupReceipt = ownedPickupReceipt, pickupReceiptStore = pickupReceiptStore,) }
                        } else if (session.generation.value == currentGeneration(state = pickupGeneration)) {
                            // This branch is reached only without an owned receipt or a recovery
                            // store, and only while the session generation still matches the
                            // route's generation. Otherwise the update is dropped without saving.
                            pickupReceiptStore.save(receipt = updatedReceipt,)
                            // The state is written after the store save, so the screen shows the
                            // receipt that was just saved.
                            writeReceipt(state = pickupReceipt, receipt = updatedReceipt)
                            pickupPush?.foreground()
                        }
                    },
                    onClearReceipt = {
                        if (owned == null) pickupReceiptStore.clear()
                        writeReceipt(state = pickupReceipt, receipt = null)
                    },
                    onContinueShopping = { selectTab(navController, selectedTab, "home") },
                    onOpenCatalog = { selectTab(navController, selectedTab, "catalog") },
                    cartCount = readCart(state = cart).itemCount,
                    onOpenCart = { navController.navigate("cart") },
                )
            }
        }
    }
    // The recovery entry receives the current generation and the content lambda. Its onRecovered
    // launches the recovery task against the same shared state holders.
    if (pickupRecovery != null) {
        PickupRecoveryEntry(
            recovery = pickupRecovery,
            generation = currentGeneration(state = pickupGeneration),
            onBack = { navController.popBackStack() },
            onRecovered = {
                scope.launch { runPickupRecoveryTask(session = session, pickupRecoveryStore = pickupRecoveryStore, pickupReceipt = pickupReceipt, ownedPickupReceipt = ownedPickupReceipt, savedPickupReceipt = savedPickupReceipt, pickupReceiptStore = pickupReceiptStore,) }
            },
            content = pickupContent,
        )
    } else {
        pickupContent()
    }
}
