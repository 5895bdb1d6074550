/*
 * Renders the checkout and order views of a product line and the money rows of a checkout summary,
 * all in Compose. CheckoutProductRow and CommerceOrderItem both place a CommerceProductThumbnail
 * beside or above a text block and pass the presentation string through deliveryPresentation
 * before showing it. Every amount goes through checkoutMoney, so prices share one Colombian peso
 * format with no decimals. The functions keep no state; each draws only from its arguments, the
 * theme and, in CommerceOrderItem, the width it is given and the font scale.
 */
package co.velverel.app.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.velverel.app.delivery.deliveryPresentation
import coil3.compose.SubcomposeAsyncImage
import java.text.NumberFormat
import java.util.Locale

/**
 * Shows one product line with a full-size thumbnail; the amount block takes one of two forms,
 * depending on whether a usable discount was passed.
 */
@Composable
fun CheckoutProductRow(
    name: String,
    presentation: String,
    quantity: Int,
    unitPrice: Long,
    imageUrl: String?,
    discountCop: Long? = null,
    netTotalCop: Long? = null,
) {
    // La imagen queda anclada arriba y el bloque de detalle ocupa el ancho restante.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The full-size thumbnail is 76×90 dp, against 64×72 dp for compact.
        CommerceProductThumbnail(imageUrl = imageUrl, compact = false)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                name,
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp, lineHeight = 22.sp),
                fontWeight = FontWeight.SemiBold,
            )
            // For example, quantity 3 gives the mapped presentation followed by " · Cantidad 3".
            val detail = "${deliveryPresentation(presentation)} · Cantidad $quantity"
            Text(detail, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The discounted form needs all three conditions; a zero discount or a null net total
            // falls back to the plain total, even when the other value is present.
            if (discountCop != null && discountCop > 0L && netTotalCop != null) {
                // Int times Long yields a Long, so 3 × 12500 gives 37500 before formatting.
                val original = checkoutMoney(quantity * unitPrice)
                Text(
                    original,
                    modifier = Modifier.semantics { contentDescription = "Antes: $original" },
                    style = MaterialTheme.typography.bodyMedium,
                    textDecoration = TextDecoration.LineThrough,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "Descuento: ${checkoutMoney(discountCop)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The net total is shown exactly as passed in; it is not recomputed from the gross
                // amount and the discount.
                val net = checkoutMoney(netTotalCop)
                Text(
                    net,
                    modifier = Modifier.semantics { contentDescription = "Total con descuento: $net" },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                // Sin descuento: cantidad × precio unitario.
                Text(
                    checkoutMoney(quantity * unitPrice),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Draws a label and a formatted amount; emphasized switches both texts to larger, heavier styles
 * for a row such as a grand total.
 */
@Composable
fun CheckoutAmountRow(label: String, amount: Long, emphasized: Boolean = false) {
    // With SpaceBetween the label sits left and the amount right; when both do not fit on one
    // line, the amount wraps below with 4 dp between lines.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            label,
            modifier = Modifier.padding(end = 12.dp),
            style = if (emphasized) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
            color = if (emphasized) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (emphasized) FontWeight.SemiBold else FontWeight.Normal,
        )
        Text(
            checkoutMoney(amount),
            style = if (emphasized) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.bodyLarge,
            fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/**
 * The caller's modifier comes before the fixed size, clip and background, so those always apply on
 * top of it. The 8 dp padding leaves 60×74 dp for the image, or 48×56 dp when compact.
 */
@Composable
fun CommerceProductThumbnail(imageUrl: String?, modifier: Modifier = Modifier, compact: Boolean = false) {
    Box(
        modifier = modifier
            .size(if (compact) 64.dp else 76.dp, if (compact) 72.dp else 90.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFF8F5F0))
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Solo se cargan imágenes servidas por HTTPS.
        val currentImageUrl = imageUrl?.takeIf { it.startsWith("https://") }
        // Any URL that is not HTTPS becomes a null model here. Loading and error share the same
        // outlined image icon, so a slow image and a failed one look the same.
        SubcomposeAsyncImage(
            model = currentImageUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            loading = {
                Icon(
                    Icons.Outlined.Image,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(30.dp),
                )
            },
            error = {
                Icon(
                    Icons.Outlined.Image,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(30.dp),
                )
            },
        )
    }
}

/**
 * Shows an order line with a compact thumbnail; quantity is optional.
 */
@Composable
fun CommerceOrderItem(name: String, presentation: String, quantity: Int?, imageUrl: String?) {
    // Con poco ancho o fuente grande, la imagen va encima del detalle.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // A 180 dp wide slot stacks at any font scale; a 320 dp slot stacks only above a font
        // scale of 1.3, for example at 1.5.
        val stacked = maxWidth < 200.dp || LocalDensity.current.fontScale > 1.3f
        // The detail block is built once and reused in both layouts, so changes to it apply to the
        // stacked and the side-by-side forms alike.
        val details: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    name,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp, lineHeight = 22.sp),
                    fontWeight = FontWeight.SemiBold,
                )
                CommerceSupportingText(deliveryPresentation(presentation))
                // With a null quantity the line is left out, not shown as zero.
                quantity?.let { Text("Cantidad: $it", style = MaterialTheme.typography.labelLarge) }
            }
        }
        if (stacked) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                CommerceProductThumbnail(imageUrl = imageUrl, compact = true)
                details()
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CommerceProductThumbnail(imageUrl = imageUrl, compact = true)
                // The weight gives the text whatever width remains after the thumbnail and the 12
                // dp gap.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    details()
                }
            }
        }
    }
}

/**
 * Builds a new formatter for the es-CO locale on every call, so the currency symbol and digit
 * grouping come from that locale and not from the device.
 */
private fun checkoutMoney(amount: Long): String =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-CO")).apply {
        // Amounts are whole Long values, so this only stops the peso format from adding decimal
        // places.
        maximumFractionDigits = 0
    }.format(amount)
