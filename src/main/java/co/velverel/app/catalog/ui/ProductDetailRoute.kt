/*
 * Shows one catalog product and lets the user add a variant of it to the cart. The route keeps the
 * load state, the chosen variant and the last add-to-cart message, all reset when productId
 * changes, and passes them with callbacks to ProductDetailScreen. The private load function fills
 * the state on first composition and on retry. Adding to the cart reads the cart's item count
 * before and after the add to choose the message shown.
 */
package co.velverel.app.catalog.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import co.velverel.app.cart.CartAddSnapshot
import co.velverel.app.cart.CartPersistenceStatus
import co.velverel.app.cart.CartStore
import co.velverel.app.catalog.model.CatalogRepository
import co.velverel.app.catalog.model.CatalogRepositoryError
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
fun ProductDetailRoute(
    productId: String?,
    repository: CatalogRepository,
    cart: CartStore,
    onBack: () -> Unit,
    onCart: () -> Unit,
) {
    var state by remember(productId) { mutableStateOf<ProductDetailState>(ProductDetailState.Loading) }
    // Null means no variant is chosen; load sets it only when the product has exactly one variant.
    var selectedVariantId by remember(productId) { mutableStateOf<UUID?>(null) }
    val scope = rememberCoroutineScope()
    val cartState by cart.state.collectAsStateWithLifecycle()
    var addMessage by remember(productId) { mutableStateOf<String?>(null) }

    // Keyed on productId, so a new id cancels the running load and starts another.
    LaunchedEffect(productId) {
        load(productId, { state = it }, repository, { selectedVariantId = it })
    }

    ProductDetailScreen(
        state = state,
        selectedVariantId = selectedVariantId,
        onSelectVariant = { selectedVariantId = it },
        onRetry = { scope.launch { load(productId, { state = it }, repository, { selectedVariantId = it }) } },
        onBack = onBack,
        onCart = onCart,
        onAddToCart = { detail, variant ->
            scope.launch {
                // Reads cart.state.value directly, because cartState holds the value from the last
                // composition and would not show the result of this add.
                val countBefore = cart.state.value.itemCount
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
                val countAfter = cart.state.value.itemCount
                // An unchanged item count means the add did not go through.
                addMessage = when {
                    // For example, 3 items before and 3 after gives the cart's addError, or the
                    // default text when addError is null.
                    countAfter <= countBefore -> cart.state.value.addError ?: "No pudimos agregar el producto."
                    cart.state.value.persistenceStatus == CartPersistenceStatus.ERROR ->
                        "Agregado al carrito, pero no pudimos guardarlo en este teléfono."
                    else -> "Agregado al carrito · ${cart.state.value.itemCount} productos"
                }
            }
        },
        cartCount = cartState.itemCount,
        addMessage = addMessage,
    )
}

// A missing id or a product the repository no longer returns is shown as retired.
private suspend fun load(
    productId: String?,
    setState: (ProductDetailState) -> Unit,
    repository: CatalogRepository,
    setSelectedVariant: (UUID?) -> Unit,
) {
    // Loading is set first so a retry replaces an earlier Error or Offline screen at once.
    setState(ProductDetailState.Loading)
    setState(try {
        // A productId that is not a valid UUID makes fromString throw, which the last catch turns
        // into Error.
        val detail = productId
            ?.let { repository.getProduct(UUID.fromString(it)) }
            ?: return setState(ProductDetailState.Retired)
        // With one variant it is chosen; with none or several the selection is cleared to null.
        setSelectedVariant(detail.variants.singleOrNull()?.id)
        ProductDetailState.Content(detail)
    } catch (_: CatalogRepositoryError.Offline) {
        ProductDetailState.Offline
    } catch (_: Throwable) {
        ProductDetailState.Error
    })
}
