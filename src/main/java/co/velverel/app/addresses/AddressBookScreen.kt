/*
 * Shows the user's saved delivery addresses and lets them add, edit, delete or pick one, talking
 * to an AddressBookClient for list, save and delete. AddressBookScreen watches the session
 * generation, leaves when no usable token can be had, and rebuilds the content each time the
 * generation changes. AddressBookContent owns the list and the busy, error and loaded flags, and
 * switches between the list and the editor through `editing`. AddressEditor keeps its own working
 * copy of the address and hands it back through onSave. Every network call goes through the same
 * pattern: set busy, clear error, run, map failures to a message, clear busy.
 */
package co.velverel.app.addresses

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import co.velverel.app.delivery.DeliveryMap
import co.velverel.app.delivery.DeliveryPoint
import co.velverel.app.ui.design.CommerceBackButton
import co.velverel.app.ui.design.CommerceCard
import co.velverel.app.ui.design.CommerceDetail
import co.velverel.app.ui.design.CommerceLoading
import co.velverel.app.ui.design.CommerceScaffold
import co.velverel.app.ui.design.CommerceTopAppBar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun AddressBookScreen(
    client: AddressBookClient,
    onBack: () -> Unit,
    onSelect: ((SavedAddress) -> Unit)? = null,
) {
    // Each change of this value re-runs the token check below and remounts the content under a new
    // key.
    val generation by client.session.generation.collectAsStateWithLifecycle()
    // Sin token utilizable y sin posibilidad de recuperar la sesión,
    // se sale de la pantalla.
    LaunchedEffect(generation) {
        // A throwing capture counts as "no token" rather than crashing the effect, because
        // getOrDefault turns any failure into false.
        val usable = runCatching { client.session.capture().accessToken != null }.getOrDefault(false)
        // Leaving needs both conditions: a missing token alone is tolerated while the session can
        // still be recovered.
        if (!usable && !client.session.canRecover()) onBack()
    }
    // Keying on generation discards all remembered state of the content (list, editor, dialog,
    // flags) and cancels its coroutine scope, so nothing loaded under an old session survives; the
    // fresh content then loads again through its own effect.
    key(generation) {
        AddressBookContent(client, onBack, onSelect)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddressBookContent(
    client: AddressBookClient,
    onBack: () -> Unit,
    onSelect: ((SavedAddress) -> Unit)?,
) {
    // Tied to this composition, so pending loads, saves and deletes are cancelled when the content
    // leaves, including on a generation change.
    val scope = rememberCoroutineScope()
    // Holds the last list that loaded successfully; a later failed load leaves it unchanged.
    var addresses by remember { mutableStateOf(emptyList<SavedAddress>()) }
    // Null shows the list; non-null shows the editor for that address, where revision 0 marks a
    // new one.
    var editing by remember { mutableStateOf<SavedAddress?>(null) }
    // Non-null shows the delete confirmation dialog for that address.
    var pendingDelete by remember { mutableStateOf<SavedAddress?>(null) }
    // Shared by load, save and delete; while true, buttons and fields are disabled and back
    // navigation is ignored.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Becomes true after the first successful load and never goes back to false in this
    // composition, so "Add address" stays off until a list has arrived.
    var loaded by remember { mutableStateOf(false) }

    fun reload() {
        // A call made while another request is running is dropped, not queued. busy is set before
        // the launch, so a second call made before the coroutine starts is dropped too.
        if (busy) return
        busy = true
        error = null
        // Runs in the composition scope rather than the caller's, so a load started from a
        // short-lived effect or callback keeps going after that caller returns.
        scope.launch {
            try {
                addresses = client.list()
                loaded = true
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so a cancelled load ends quietly instead of being shown
                // as an error.
                throw cause
            } catch (failure: Exception) {
                error = addressBookMessage(failure)
            } finally {
                // Runs on success, failure and cancellation alike, so the screen never stays stuck
                // busy.
                busy = false
            }
        }
    }

    // Initial load; the coroutine of this effect ends at once, and the request itself runs in
    // scope.
    LaunchedEffect(client) { reload() }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // rememberUpdatedState lets the observer, registered once per lifecycle, always call the
    // latest reload and read the latest editing value.
    val reloadAfterResume by rememberUpdatedState<() -> Unit> {
        // No reload while the editor is open, because a load would set busy and disable the form
        // the user is filling in.
        if (editing == null) reload()
    }
    // Keyed on the lifecycle so the observer moves with it if the owner changes; onDispose removes
    // it so no callback outlives the screen.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) reloadAfterResume()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Shared by the system back gesture and the top bar arrow, so both act the same.
    val leave = {
        if (!busy) {
            if (editing != null) {
                // Closing the editor drops its unsaved changes, because the editor's state lives
                // only inside its keyed composition.
                editing = null
                error = null
                // Reloads after leaving the editor because resume reloads were skipped while it
                // was open.
                reload()
            } else {
                onBack()
            }
        }
    }
    BackHandler(onBack = leave)

    CommerceScaffold(
        topBar = {
            CommerceTopAppBar(
                title = { Text(editing?.let { if (it.revision == 0) "Añadir dirección" else "Editar dirección" } ?: "Mis direcciones") },
                navigationIcon = { CommerceBackButton(onClick = leave) },
            )
        },
    ) { padding ->
        val current = editing
        // A local copy of editing is used because the delegated state property cannot be
        // smart-cast.
        if (current != null) {
            // Keyed on id so the editor's remembered fields start over from the given address
            // whenever a different address is opened.
            key(current.id) {
                AddressEditor(
                    address = current,
                    busy = busy,
                    error = error,
                    modifier = Modifier.padding(padding),
                    onSave = { candidate ->
                        scope.launch {
                            busy = true
                            error = null
                            try {
                                // save answers the whole book as stored, which replaces the list.
                                addresses = client.save(candidate)
                                // The editor closes only on success; on failure it stays open with
                                // its fields and the error message.
                                editing = null
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (failure: Exception) {
                                error = addressBookMessage(failure)
                            } finally {
                                busy = false
                            }
                        }
                    },
                )
            }
        } else {
            // Arrastrar hacia abajo vuelve a cargar la libreta.
            PullToRefreshBox(
                isRefreshing = busy,
                onRefresh = { reload() },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // The fixed bottom padding leaves room below the last card.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(22.dp)
                        .padding(bottom = 80.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    Text("Tus lugares habituales", style = MaterialTheme.typography.headlineSmall)
                    Text("Elige dónde recibirlo. Comprobamos la cobertura al solicitar tu domicilio.", color = MaterialTheme.colorScheme.onSurfaceVariant)

                    // Opens the editor on a fresh SavedAddress, clearing any error so the form
                    // does not open with a stale message.
                    Button(
                        onClick = { error = null; editing = SavedAddress() },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        enabled = !busy && loaded,
                    ) { Text("Añadir dirección") }

                    // busy also covers saves and deletes, so this message and the refresh
                    // indicator appear for them too.
                    if (busy) CommerceLoading("Consultando direcciones…")
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
                    // The retry button shows after any failed request, not only after a failed
                    // load.
                    if (error != null) {
                        // Tras un fallo se conserva la última libreta y se
                        // ofrece reintentar la carga.
                        OutlinedButton(
                            onClick = { reload() },
                            enabled = !busy,
                        ) { Text("Reintentar") }
                    }

                    // Shown only after a successful load with no request running and no error, so
                    // an empty list is never claimed while it is unknown.
                    if (loaded && addresses.isEmpty() && !busy && error == null) {
                        Text("Aún no tienes direcciones guardadas.")
                    }

                    // Rows are not keyed by id, so row state follows position in the list.
                    addresses.forEach { address ->
                        CommerceCard {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Text(address.title, style = MaterialTheme.typography.titleMedium)
                                Text(address.text, style = MaterialTheme.typography.bodyLarge)
                                // Optional parts of the address appear only when they are not
                                // empty.
                                if (address.instructions.isNotEmpty()) {
                                    Text(
                                        address.instructions,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                if (address.name.isNotEmpty()) {
                                    CommerceDetail("Recibe", address.name)
                                }
                                if (address.phone.isNotEmpty()) {
                                    CommerceDetail("Celular", address.phone)
                                }
                                // The "use for this delivery" button exists only when the caller
                                // passed onSelect; the screen itself does not close after the
                                // choice.
                                onSelect?.let { choose ->
                                    Button(
                                        onClick = { choose(address) },
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = !busy,
                                    ) { Text("Usar para este envío") }
                                }
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // Edits the listed address directly; the editor works on its
                                    // own copy, so the list changes only after a successful save.
                                    OutlinedButton(
                                        onClick = { error = null; editing = address },
                                        modifier = Modifier.weight(1f),
                                        enabled = !busy,
                                    ) { Text("Editar") }
                                    // Only opens the confirmation; nothing is deleted until the
                                    // user confirms.
                                    OutlinedButton(
                                        onClick = { pendingDelete = address },
                                        modifier = Modifier.weight(1f),
                                        enabled = !busy,
                                    ) { Text("Eliminar") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog stays open until confirmed or dismissed.
    pendingDelete?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Eliminar dirección") },
            text = { Text("Esta dirección ya no se usará para envíos futuros.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete = null
                        scope.launch {
                            // pendingDelete was cleared before launching, so the dialog is already
                            // gone while the request runs.
                            busy = true
                            error = null
                            try {
                                client.delete(target)
                                // On success the address is removed locally by id instead of
                                // reloading the list; on failure the list is left as it was.
                                addresses = addresses.filterNot { it.id == target.id }
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (failure: Exception) {
                                error = addressBookMessage(failure)
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) { Text("Eliminar") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Conservar") } },
        )
    }
}

@Composable
private fun AddressEditor(
    address: SavedAddress,
    busy: Boolean,
    error: String?,
    modifier: Modifier,
    onSave: (SavedAddress) -> Unit,
) {
    // Working copy of the address; edits stay here and reach the caller only through onSave.
    var state by remember { mutableStateOf(address) }
    // Una dirección existente ya tiene su punto; una nueva debe marcarlo en
    // el mapa. Cambiar el texto de la dirección obliga a marcarlo de nuevo.
    var pointSaved by remember { mutableStateOf(address.revision > 0) }
    // Bumped on every accepted change of the address text and passed to the map along with the
    // point.
    var mapVersion by remember { mutableStateOf(0) }
    // Remembered per id, so later taps and edits in state do not change the point the map starts
    // from. A new address has no point yet (null), so the map starts from its own centre.
    val initialPoint = remember(address.id) { address.point.takeIf { address.revision > 0 } }
    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        OutlinedTextField(
            state.label,
            { if (it.length <= 50) state = state.copy(label = it) },
            Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("Nombre del lugar") },
            supportingText = { Text("Por ejemplo: Casa, Oficina o Casa de mamá") },
        )
        OutlinedTextField(
            state.text,
            {
                // An accepted change to the address text clears pointSaved, which hides the marker
                // and disables saving until the map is tapped again.
                if (it.length <= 240) {
                    state = state.copy(text = it)
                    pointSaved = false
                    mapVersion++
                }
            },
            Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("Dirección completa") },
            supportingText = { Text("Cambiar esta dirección requiere marcar de nuevo el punto.") },
        )
        OutlinedTextField(
            state.instructions,
            { if (it.length <= 500) state = state.copy(instructions = it) },
            Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("Indicaciones para el punto de retiro") },
        )
        Text("Marca la entrada de tu dirección en el mapa.", style = MaterialTheme.typography.titleSmall)
        // Mientras se guarda, los toques en el mapa se ignoran.
        val selectPoint = remember(busy) {
            { point: DeliveryPoint ->
                if (!busy) {
                    // Only latitude and longitude are written; the rest of the form keeps what the
                    // user typed.
                    state = state.copy(latitude = point.latitude, longitude = point.longitude)
                    pointSaved = true
                }
            }
        }
        // The marker is null until a point is set, so a new address or changed text shows no
        // marker.
        DeliveryMap(
            center = initialPoint,
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp),
            revision = mapVersion,
            selected = if (pointSaved) state.point else null,
            onPick = selectPoint,
        )
        Text(
            if (pointSaved) "Punto de entrega guardado en el formulario." else "Toca el mapa para colocar el punto de entrega.",
            style = MaterialTheme.typography.bodySmall,
        )
        Text("Contacto opcional", style = MaterialTheme.typography.titleMedium)
        // The contact fields are optional; they only limit length here.
        OutlinedTextField(
            state.name,
            { if (it.length <= 120) state = state.copy(name = it) },
            Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("Quien recibe") },
        )
        // While normalizedPhone is null, the field is flagged as an error and the hint asks for a
        // 10-digit number or an empty field.
        OutlinedTextField(
            state.phone,
            { if (it.length <= 30) state = state.copy(phone = it) },
            Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("Celular de contacto") },
            supportingText = {
                Text(
                    if (state.normalizedPhone == null) "Escribe un celular colombiano de 10 dígitos o déjalo vacío." else "10 dígitos, por ejemplo 3001112233. Agregamos +57 automáticamente.",
                )
            },
            isError = state.normalizedPhone == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        Text(
            "Al guardar, conservamos esta dirección y el contacto opcional en tu cuenta para próximos pedidos, hasta que la elimines o se elimine tu cuenta. Guardarla no garantiza cobertura.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        // Saving needs no request running, a point marked since the last change of the address
        // text, and state.valid on the whole form.
        val canSave = !busy && pointSaved && state.valid
        // Sends the current working copy; the caller decides whether the editor closes.
        Button(
            onClick = { onSave(state) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = canSave,
        ) { Text(if (busy) "Guardando…" else "Guardar dirección") }
    }
}
