/*
 * The brand frame of the shop screens: the background behind the navigation host, the bottom tab
 * bar, the brand title and header with the cart button, the commerce top bar and the scaffold that
 * stacks top bar and header above the content. Empty slots default to the shared lambdas of
 * BrandScaffoldLambdas.
 */
package co.velverel.app.ui.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.velverel.app.R

/** True inside the app's navigation host, which already pads for the system bars. */
val LocalBrandNavigationHost = staticCompositionLocalOf { false }

/** The bag drawn in the cart button. */
val BagSimpleIcon: ImageVector get() = Icons.Outlined.ShoppingBag

@Composable
fun BrandBackground(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) { content() }
}

/** The tab bar: `title` is the selected tab's route, and a tap hands the tab's route to the action. */
@Composable
fun BrandNavigation(title: String, brandNavigationAction: (String) -> Unit) {
    NavigationBar {
        listOf(
            Triple("home", "Inicio", R.drawable.ic_home),
            Triple("catalog", "Tienda", R.drawable.ic_search),
            Triple("pickupReceipt", "Recogidas", R.drawable.ic_pickup_receipt),
            Triple("account", "Cuenta", R.drawable.ic_account),
        ).forEach { (route, label, icon) ->
            NavigationBarItem(
                selected = title == route,
                onClick = { brandNavigationAction(route) },
                icon = { Icon(painterResource(icon), contentDescription = null) },
                label = { Text(label) },
            )
        }
    }
}

@Composable
fun BrandTitle() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Image(painterResource(R.drawable.velverel_logo), contentDescription = null, modifier = Modifier.size(32.dp))
        Text("VelveRel", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    }
}

/** Brand title on the left, cart button with its count on the right. */
@Composable
fun BrandHeader(cartItemCount: Int, onCart: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrandTitle()
        CartIconButton(cartItemCount, onCart)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommerceTopAppBar(
    title: @Composable () -> Unit = BrandScaffoldLambdas.brandTitle,
    navigationIcon: @Composable () -> Unit = BrandScaffoldLambdas.emptyNavigationIcon,
    actions: @Composable RowScope.() -> Unit = BrandScaffoldLambdas.emptyActions,
) {
    TopAppBar(
        title = title,
        navigationIcon = navigationIcon,
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
    )
}

/** A transparent Scaffold whose top area is the top bar followed by the header. */
@Composable
fun CommerceScaffold(
    topBar: @Composable () -> Unit = BrandScaffoldLambdas.emptyTopBar,
    header: @Composable () -> Unit = BrandScaffoldLambdas.emptyHeader,
    bottomBar: @Composable () -> Unit = BrandScaffoldLambdas.emptyBottomBar,
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(
        topBar = { Column { topBar(); header() } },
        bottomBar = bottomBar,
        containerColor = Color.Transparent,
        content = content,
    )
}
