/*
 * One product of the catalog grid: photo, brand, name, lowest price, stock badge and, when the
 * caller offers it, a quick-add button that shows the paw while the add runs. Tapping the card
 * opens the product.
 */
package co.velverel.app.catalog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import co.velverel.app.R
import co.velverel.app.catalog.model.CatalogProduct
import co.velverel.app.ui.design.CommerceLoading
import co.velverel.app.ui.design.CommerceTokens
import coil3.compose.AsyncImage
import java.text.NumberFormat
import java.util.Locale

/**
 * The card is the tap target for onClick. A null onQuickAdd leaves out the add button entirely,
 * and isAdding only matters while that button is shown.
 */
@Composable
fun ProductCard(product: CatalogProduct, onQuickAdd: (() -> Unit)?, isAdding: Boolean, onClick: () -> Unit) {
    // The "product-card" test tag is set on every card, so UI tests can find each grid entry.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().testTag("product-card"),
        shape = RoundedCornerShape(CommerceTokens.cardCornerRadiusDp.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A null imageUrl gives Coil a null model, which shows the fallback bag icon. A failed
            // load shows the same icon through error. Fit keeps the whole photo inside the 120 dp
            // strip.
            AsyncImage(
                model = product.imageUrl?.toString(),
                contentDescription = product.imageAltText,
                modifier = Modifier.fillMaxWidth().height(120.dp),
                error = painterResource(R.drawable.ic_shopping_bag),
                fallback = painterResource(R.drawable.ic_shopping_bag),
                contentScale = ContentScale.Fit,
            )
            // With no brand, the line is skipped and the name moves up.
            product.brandName?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium) }
            // A name longer than two lines is cut with an ellipsis.
            Text(product.name, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A product with a price range shows "Desde" before its lowest price, and otherwise
            // just that price. For example, a minimumPriceCop of 12000 with a range gives "Desde "
            // plus catalogPrice(12000).
            Text(
                if (product.hasPriceRange) "Desde ${catalogPrice(product.minimumPriceCop)}" else catalogPrice(product.minimumPriceCop),
                fontWeight = FontWeight.Bold,
            )
            // The stock badge reflects the product-level availability, not any single variant.
            AvailabilityBadge(product.availability)
            if (onQuickAdd != null) {
                // The button is disabled while isAdding, so repeated taps during an add do
                // nothing. Its content description names the product, so a screen reader says
                // which item it adds.
                OutlinedButton(
                    onClick = onQuickAdd,
                    enabled = !isAdding,
                    modifier = Modifier.fillMaxWidth().heightIn(min = CommerceTokens.minimumTapTargetDp.dp).semantics { contentDescription = "Agregar ${product.name} al carrito" },
                ) {
                    // The paw loader replaces the label only while the add runs.
                    if (isAdding) CommerceLoading() else Text("Agregar")
                }
            }
        }
    }
}

/** Whole Colombian pesos, es-CO format. */
internal fun catalogPrice(value: Long): String =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-CO")).apply { maximumFractionDigits = 0 }.format(value)
