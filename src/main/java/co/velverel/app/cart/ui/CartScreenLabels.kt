/*
 * Composables that emit fixed Spanish text for the cart title, the pickup and delivery buttons,
 * and the quantity steppers.
 */
package co.velverel.app.cart.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun CartTitle() {
    Text("Carrito")
}

/**
 * The RowScope receiver means these labels can only be called inside row content, such as a
 * Material 3 Button's content slot.
 */
@Composable
private fun RowScope.PickupButtonLabel() {
    Text("Solicitar recogida")
}

@Composable
private fun RowScope.DeliveryButtonLabel() {
    Text("Solicitar domicilio")
}

@Composable
private fun RowScope.DecreaseLabel() {
    Text("−")
}

@Composable
private fun RowScope.IncreaseLabel() {
    Text("+")
}
