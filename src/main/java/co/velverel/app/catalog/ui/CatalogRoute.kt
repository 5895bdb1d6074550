/*
 * Shows the catalog screen, either as the home view or the shop view, and connects it to a
 * CatalogViewModel and the shared CartStore. The ViewModel supplies the catalog state and handles
 * search, filters, retries and paging. The cart state supplies the badge count. A quick-add
 * handler fetches the product detail, then either adds the product to the cart or sends the user
 * to the product page. It reports the outcome through two pieces of state, addingId and
 * addMessage, which the screen displays.
 */
package co.velverel.app.catalog.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import co.velverel.app.cart.CartAddSnapshot
import co.velverel.app.cart.CartPersistenceStatus
import co.velverel.app.cart.CartStore
import co.velverel.app.catalog.model.CatalogProduct
import co.velverel.app.catalog.model.CatalogRepository
import co.velverel.app.catalog.model.PublicAvailability
import co.velverel.app.catalog.presentation.CatalogViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
fun CatalogRoute(
    repository: CatalogRepository,
    cart: CartStore,
    onProduct: (UUID) -> Unit,
    onCart: () -> Unit,
    onPickupReceipt: () -> Unit,
    onAccount: () -> Unit = {},
    home: Boolean = false,
    onShop: () -> Unit = {},
    notice: (@Composable () -> Unit)? = null,
) {
    // The factory only runs when no ViewModel exists yet under the chosen key.
    // createSavedStateHandle takes the saved state from the creation extras that viewModel
    // supplies.
    val factory = viewModelFactory { initializer { CatalogViewModel(repository, createSavedStateHandle()) } }
    // Using different keys gives the home and shop views separate ViewModel instances in the same
    // store, so each keeps its own search and filter state.
    val model: CatalogViewModel = viewModel(key = if (home) "catalog-home" else "catalog-shop", factory = factory)
    val state by model.state.collectAsStateWithLifecycle()
    val cartState by cart.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Holds the id of the product whose quick add is running, or null when idle. It blocks a
    // second quick add while one is in flight and is also passed to the screen.
    val addingId = remember { mutableStateOf<UUID?>(null) }
    val addMessage = remember { mutableStateOf<String?>(null) }
    // Products with a single available, prescription-free variant go straight to the cart;
    // anything else opens the product page instead.
    val onQuickAdd = remember(scope, repository, onProduct, cart) {
        { product: CatalogProduct ->
            if (addingId.value != null) {
                // A tap that arrives while another add is pending is ignored.
                Unit
            } else {
                addingId.value = product.id
                addMessage.value = null
                // The coroutine runs in the composition's scope, so it is cancelled if this route
                // leaves composition.
                scope.launch {
                    try {
                        val detail = repository.getProduct(product.id)
                        // singleOrNull returns null for zero variants or for several, so products
                        // with several variants also open the product page.
                        val variant = detail?.variants?.singleOrNull()
                        if (detail == null || variant == null || variant.availability == PublicAvailability.UNAVAILABLE || variant.requiresPrescription) {
                            onProduct(product.id)
                        } else {
                            // A rejected add is detected by the item count not rising, so the
                            // count is read before calling add.
                            val before = cart.state.value.itemCount
                            cart.add(
                                CartAddSnapshot(
                                    variantID = variant.id.toString(),
                                    productName = detail.product.name,
                                    presentation = variant.presentation,
                                    priceCop = variant.priceCop,
                                    imageUrl = detail.product.imageUrl?.toString(),
                                    requiresPrescription = variant.requiresPrescription,
                                ),
                            )
                            addMessage.value = if (cart.state.value.itemCount > before) {
                                if (cart.state.value.persistenceStatus == CartPersistenceStatus.ERROR) {
                                    "Agregado, pero no pudimos guardarlo en este teléfono. Abre el carrito para reintentar."
                                } else {
                                    "Agregado al carrito"
                                }
                            } else {
                                // Uses the cart's own addError when it is present, otherwise a
                                // generic message.
                                cart.state.value.addError ?: "No pudimos agregar el producto."
                            }
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that leaving the screen is not reported as a
                        // lookup failure by the catch below.
                        throw e
                    } catch (e: Exception) {
                        addMessage.value = "No pudimos consultar el producto. Inténtalo de nuevo."
                    } finally {
                        // Clears the in-flight id on every exit path, including errors and
                        // cancellation, so quick add becomes usable again.
                        addingId.value = null
                    }
                }
                Unit
            }
        }
    }
    CatalogScreen(
        state = state,
        onSearchDraftChange = model::updateSearchDraft,
        onSubmitSearch = model::submitSearch,
        onSpecies = model::setSpecies,
        onKind = model::setKind,
        onClearFilters = model::clearFilters,
        onRetry = model::retry,
        onLoadMore = model::loadMore,
        onProduct = onProduct,
        itemCount = cartState.itemCount,
        onCart = onCart,
        onPickupReceipt = onPickupReceipt,
        onAccount = onAccount,
        home = home,
        onShop = onShop,
        onQuickAdd = onQuickAdd,
        addingId = addingId.value,
        addMessage = addMessage.value,
        notice = notice,
        onApplyFilters = model::applyFilters,
        onRetryFilters = model::loadFilters,
    )
}
