/*
 * Renders the catalog's non-list states (loading, failure with retry, empty with optional filter
 * clearing) inside a centered card, plus the paging footer shown below loaded items.
 * CatalogStateContent picks its card content from the CatalogPhase it is given. LoadMoreContent
 * reads paging fields of CatalogUiState. Actions are passed in as callbacks, so the caller owns
 * all state changes.
 */
package co.velverel.app.catalog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn

import co.velverel.app.catalog.presentation.CatalogEmptyReason
import co.velverel.app.catalog.presentation.CatalogFailure
import co.velverel.app.catalog.presentation.CatalogPhase
import co.velverel.app.catalog.presentation.CatalogUiState
import co.velverel.app.ui.design.CommerceCard
import co.velverel.app.ui.design.CommerceLoading
import co.velverel.app.ui.design.CommerceTokens

/**
 * Emits one padded, vertically centered card. Only Loading, Failure and Empty put anything in it;
 * the list items are not drawn here.
 */
@Composable
fun CatalogStateContent(
    phase: CatalogPhase,
    retry: () -> Unit,
    modifier: Modifier = Modifier,
    clear: (() -> Unit)? = null,
) {
    Column(modifier = modifier.padding(16.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CommerceCard {
            Column(Modifier.fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                when (phase) {
                    CatalogPhase.Loading -> CommerceLoading("Cargando catálogo", Modifier.testTag("catalog-loading"))
                    // Content adds no children, so only the empty card remains if this is called
                    // in that phase.
                    CatalogPhase.Content -> Unit
                    is CatalogPhase.Failure -> {
                        StateMessage(
                            when (phase.reason) {
                                CatalogFailure.Offline -> "Sin conexión"
                                CatalogFailure.Server -> "No pudimos cargar el catálogo"
                                CatalogFailure.InvalidResponse -> "No pudimos verificar el catálogo"
                            },
                            if (phase.reason == CatalogFailure.Offline) "Revisa tu conexión e inténtalo de nuevo." else "Inténtalo de nuevo en un momento.",
                        )
                        // The full-width button has a 48dp minimum height and the retry-catalog
                        // tag. It calls retry directly, without checking the phase.
                        Button(retry, modifier = Modifier.fillMaxWidth().padding(top = 12.dp).sizeIn(minHeight = CommerceTokens.minimumTapTargetDp.dp).testTag("retry-catalog"), shape = RoundedCornerShape(22.dp)) {
                            Text("Reintentar")
                        }
                    }
                    is CatalogPhase.Empty -> {
                        // Any empty reason other than Filtered shows the plain empty-catalog
                        // wording.
                        val filtered = phase.reason == CatalogEmptyReason.Filtered
                        StateMessage(
                            if (filtered) "Sin resultados" else "El catálogo está vacío",
                            if (filtered) "Prueba otra búsqueda o limpia los filtros." else "Vuelve pronto para ver nuevos productos.",
                        )
                        // Clearing is only offered when the empty result comes from active filters.
                        if (filtered && clear != null) TextButton(clear) { Text("Limpiar filtros") }
                    }
                }
            }
        }
    }
}

/**
 * Emits two Text nodes with no container of its own, so they stack in the caller's Column.
 */
@Composable
private fun StateMessage(title: String, message: String) {
    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Text(message, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun LoadMoreContent(state: CatalogUiState, onLoadMore: () -> Unit) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        state.pageFailure?.let {
            Text(
                if (it == CatalogFailure.Offline) "Sin conexión para cargar más" else "No pudimos cargar más productos",
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
        }
        // Disabling the button while isLoadingMore is true keeps repeated taps from starting a
        // second page load for the same cursor.
        if (state.nextCursor != null) TextButton(
            onClick = onLoadMore,
            enabled = !state.isLoadingMore,
            modifier = Modifier.sizeIn(minHeight = CommerceTokens.minimumTapTargetDp.dp).testTag("load-more"),
        ) {
            // A spinner replaces the label during loading.
            if (state.isLoadingMore) CommerceLoading("Cargando más productos") else Text("Cargar más productos")
        }
    }
}
