/*
 * The product page: loading, retired, offline and error states with their actions, or the
 * product with its photo, description, medicine data and variants to choose from. Adding hands the
 * chosen variant to the caller, whose message is shown below the button.
 */
package co.velverel.app.catalog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.velverel.app.R
import co.velverel.app.catalog.model.CatalogProductDetail
import co.velverel.app.catalog.model.CatalogVariant
import co.velverel.app.catalog.model.PublicAvailability
import co.velverel.app.ui.design.CartIconButton
import co.velverel.app.ui.design.CommerceBackButton
import co.velverel.app.ui.design.CommerceNotice
import co.velverel.app.ui.design.CommerceScaffold
import co.velverel.app.ui.design.CommerceStateCard
import co.velverel.app.ui.design.CommerceSupportingText
import co.velverel.app.ui.design.CommerceTopAppBar
import coil3.compose.AsyncImage
import java.util.UUID

/**
 * Variant selection is owned by the caller. The screen reads selectedVariantId and reports taps
 * through onSelectVariant, never changing the selection itself. cartCount feeds the cart icon in
 * the top bar.
 */
@Composable
fun ProductDetailScreen(
    state: ProductDetailState,
    selectedVariantId: UUID?,
    onSelectVariant: (UUID) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onCart: () -> Unit,
    onAddToCart: (CatalogProductDetail, CatalogVariant) -> Unit,
    cartCount: Int,
    addMessage: String?,
) {
    // The top bar is shown in every state, so back and cart stay reachable while loading or after
    // an error.
    CommerceScaffold(
        topBar = { CommerceTopAppBar(navigationIcon = { CommerceBackButton(onBack) }, actions = { CartIconButton(cartCount, onCart) }) },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Retired offers only a way back. Offline and Error both call onRetry and differ only
            // in their text. Only Content shows the product.
            when (state) {
                ProductDetailState.Loading -> CommerceStateCard("Cargando producto", loading = true)
                ProductDetailState.Retired -> CommerceStateCard("Producto no disponible", "Este producto ya no está en el catálogo.", actionLabel = "Volver", onAction = onBack)
                ProductDetailState.Offline -> CommerceStateCard("Sin conexión", "Revisa tu conexión e inténtalo de nuevo.", actionLabel = "Reintentar", onAction = onRetry)
                ProductDetailState.Error -> CommerceStateCard("No pudimos cargar el producto", "Inténtalo de nuevo en un momento.", actionLabel = "Reintentar", onAction = onRetry)
                is ProductDetailState.Content -> {
                    val detail = state.detail
                    val product = detail.product
                    // selected is null when no id is chosen or when the id matches none of this
                    // detail's variants, for example one kept from another product. A null
                    // selection disables adding.
                    val selected = detail.variants.firstOrNull { it.id == selectedVariantId }
                    // This uses the same fallback and error icon as the grid card, at twice the
                    // height.
                    AsyncImage(
                        model = product.imageUrl?.toString(),
                        contentDescription = product.imageAltText,
                        modifier = Modifier.fillMaxWidth().height(240.dp),
                        error = painterResource(R.drawable.ic_shopping_bag),
                        fallback = painterResource(R.drawable.ic_shopping_bag),
                        contentScale = ContentScale.Fit,
                    )
                    product.brandName?.let { CommerceSupportingText(it) }
                    Text(product.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    // A chosen variant shows its own price. With none chosen, the product's lowest
                    // price is shown, with "Desde" when there is a range.
                    Text(
                        selected?.let { catalogPrice(it.priceCop) }
                            ?: if (product.hasPriceRange) "Desde ${catalogPrice(product.minimumPriceCop)}" else catalogPrice(product.minimumPriceCop),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    product.description?.let { Text(it) }
                    // The medicine notice appears only for products with medicine data. The
                    // prescription sentence is appended only when requiresPrescription is true.
                    detail.medicine?.let {
                        CommerceNotice(
                            "Medicamento",
                            "Registro ICA ${it.icaRegistration}. ${it.saleCondition}" + if (it.requiresPrescription) " Requiere fórmula veterinaria." else "",
                        )
                    }
                    Text("Presentación", style = MaterialTheme.typography.titleMedium)
                    // There is one row per variant, in the detail's order. A chip is marked
                    // selected when its id equals selectedVariantId.
                    detail.variants.forEach { variant ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // The chip label joins the presentation and that variant's price with
                            // a middle dot.
                            FilterChip(
                                selected = variant.id == selectedVariantId,
                                onClick = { onSelectVariant(variant.id) },
                                label = { Text("${variant.presentation} · ${catalogPrice(variant.priceCop)}") },
                            )
                            // An unavailable variant can still be selected, and its price shown,
                            // but the add button stays disabled for it.
                            AvailabilityBadge(variant.availability)
                        }
                    }
                    // This hint shows only until a variant matching this product is chosen.
                    if (selected == null) CommerceSupportingText("Elige una presentación.")
                    // Adding needs a selected variant whose availability is anything but
                    // UNAVAILABLE. onClick checks selected again before handing the detail and
                    // variant to onAddToCart.
                    Button(
                        onClick = { selected?.let { onAddToCart(detail, it) } },
                        enabled = selected != null && selected.availability != PublicAvailability.UNAVAILABLE,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("add-to-cart"),
                    ) { Text("Agregar al carrito") }
                    // The polite live region lets screen readers announce the caller's add message
                    // when it changes, without interrupting current speech.
                    addMessage?.let { Text(it, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
        }
    }
}
