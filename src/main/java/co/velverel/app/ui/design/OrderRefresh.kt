/*
 * Two composables for order list screens, both leaving refresh state to the caller.
 * OrderRefreshBox reads `refreshing` and reports both the pull gesture and a TalkBack custom
 * action through the same onRefresh callback. When disabled, it draws a plain full-size Box
 * instead. OrderAutoRefresh runs a polling loop that calls the suspend refresh only while the
 * screen is RESUMED.
 */
package co.velverel.app.ui.design

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.customActions
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

/**
 * Actualización manual para las pantallas de pedidos mediante el PULL-TO-REFRESH nativo
 * de Material 3.
 *
 * Además, añade una acción personalizada «Actualizar» para que sea también alcanzable
 * con TalkBack: al elegir la acción se dispara [onRefresh].
 *
 * @param enabled cuando es false NO envuelve el contenido en el indicador y simplemente
 * dibuja [content] a pantalla completa.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderRefreshBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // The early return skips rememberPullToRefreshState, so the pull state is created fresh
    // whenever enabled switches back to true.
    if (!enabled) {
        Box(modifier.fillMaxSize(), content = content)
        return
    }
    val state = rememberPullToRefreshState()
    // Keying on onRefresh rebuilds the semantics lambda whenever the caller passes a new callback
    // instance, so the action never calls a stale one.
    val accessibilitySemantics: SemanticsPropertyReceiver.() -> Unit = remember(onRefresh) {
        {
            // Returning true reports the action as handled; `refreshing` is not checked, so
            // activating it mid-refresh calls onRefresh again.
            customActions = listOf(CustomAccessibilityAction("Actualizar") {
                onRefresh()
                true
            })
        }
    }
    // The box and the indicator share one state, so the indicator follows the same pull offset the
    // box tracks.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        state = state,
        modifier = modifier
            .fillMaxSize()
            .semantics(properties = accessibilitySemantics),
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = state,
                isRefreshing = refreshing,
                containerColor = MaterialTheme.colorScheme.surface,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        },
        content = content,
    )
}

/**
 * Actualización silenciosa automática de una lista de pedidos. SOLO recarga mientras la
 * pantalla está visible: usa [repeatOnLifecycle] (suspende el bloque al salir del estado
 * RESUMED).
 *
 * Recarga una vez en cuanto la pantalla vuelve a primer plano y después cada 20 s.
 *
 * [key] reinicia el polling cuando cambia.
 */
@Composable
fun OrderAutoRefresh(key: Any?, refresh: suspend () -> Unit) {
    // Used as an effect key, so a different lifecycle owner restarts polling.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Siempre la última referencia de `refresh`, sin reiniciar el efecto.
    val currentRefresh by rememberUpdatedState(refresh)
    LaunchedEffect(lifecycle, key) {
        // The block is cancelled on leaving RESUMED and relaunched on return, for example paused
        // 15 s into a wait, then resumed: refresh runs at once and the next one comes 20 s later.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Refresco único al volver a primer plano, antes del primer intervalo.
            currentRefresh()
            while (true) {
                // refresh is awaited before the wait, so the real period is 20 s plus the refresh
                // time.
                delay(20_000L)
                currentRefresh()
            }
        }
    }
}
