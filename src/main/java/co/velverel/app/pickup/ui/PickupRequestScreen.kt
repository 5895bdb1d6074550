/*
 * Renders the pickup-request form for the current cart and drives its submission. A pending pickup
 * recovery is resolved first and replaces the whole form until its outcome becomes EMPTY. Only
 * then does the screen load the saved draft, promotion availability, and the active privacy policy
 * with the customer's authorization status. Every edit is saved through the draft store. Submit
 * stays disabled until the cart is ready, privacy requirements are met, and no promotion check or
 * request is running. On submit the request is built from the draft and cart, checked locally, and
 * passed to submitPickupRequest with getters and setters for this screen's state.
 */
package co.velverel.app.pickup.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import co.velverel.app.cart.CartStore
import co.velverel.app.delivery.DeliveryClient
import co.velverel.app.identity.CustomerPrivacyAuthorizationClient
import co.velverel.app.identity.OrderPrivacyStatus
import co.velverel.app.pickup.PickupAttemptStore
import co.velverel.app.pickup.PickupLocation
import co.velverel.app.pickup.PickupOrderClient
import co.velverel.app.pickup.PickupOrderConfirmation
import co.velverel.app.pickup.PickupOrderError
import co.velverel.app.pickup.PickupOrderLine
import co.velverel.app.pickup.PickupOrderRequest
import co.velverel.app.pickup.PickupPrivacyPolicy
import co.velverel.app.pickup.PickupRecoveryActions
import co.velverel.app.pickup.PickupRecoveryOutcome
import co.velverel.app.pickup.PickupRequestDraft
import co.velverel.app.pickup.PickupRequestDraftStore
import co.velverel.app.pickup.PickupRequestField
import co.velverel.app.pickup.pickupContactFieldErrors
import co.velverel.app.promotions.PromotionCodeField
import co.velverel.app.promotions.PromotionQuote
import co.velverel.app.promotions.PromotionSummary
import co.velverel.app.ui.AccountOrderPrivacyDialog
import co.velverel.app.ui.design.CheckoutAmountRow
import co.velverel.app.ui.design.CheckoutProductRow
import co.velverel.app.ui.design.CommerceBackButton
import co.velverel.app.ui.design.CommerceCard
import co.velverel.app.ui.design.CommerceConsent
import co.velverel.app.ui.design.CommerceLoading
import co.velverel.app.ui.design.CommerceNotice
import co.velverel.app.ui.design.CommerceScaffold
import co.velverel.app.ui.design.CommerceStateCard
import co.velverel.app.ui.design.CommerceTopAppBar

import java.security.MessageDigest
import java.text.NumberFormat
import java.util.Locale

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Changing sessionGeneration resets every piece of state and effect keyed on it: the recovery
 * outcome, promotion availability, the quote and check flag, the privacy status, and the privacy
 * lookup. Because the promotion field is wrapped in a key, that field's own state is reset too.
 */
@Composable
fun PickupRequestScreen(
    cart: CartStore,
    client: PickupOrderClient,
    draftStore: PickupRequestDraftStore,
    attemptStore: PickupAttemptStore,
    hasCurrentReceipt: () -> Boolean,
    onOpenExistingReceipt: () -> Unit,
    onBack: () -> Unit = {},
    recovery: PickupRecoveryActions? = null,
    sessionGeneration: Long = 0,
    privacyClient: CustomerPrivacyAuthorizationClient? = null,
    onRecoveryCompleted: () -> Unit = {},
    promotionClient: DeliveryClient? = null,
    onConfirmed: (PickupOrderConfirmation, requestID: String) -> Unit
) {
    // Starts as null while a recovery still has to be inspected. Null is not EMPTY, so the
    // recovery screen owns the display, with a null outcome, until inspect() finishes.
    var recoveryOutcome by remember(recovery, sessionGeneration) {
        mutableStateOf<PickupRecoveryOutcome?>(
            if (recovery == null) PickupRecoveryOutcome.EMPTY else null
        )
    }
    // Re-runs whenever recovery or the session changes. If inspect() returns null, that is treated
    // as "nothing to recover" and the form is shown.
    LaunchedEffect(recovery, sessionGeneration) {
        recoveryOutcome = if (recovery == null) {
            PickupRecoveryOutcome.EMPTY
        } else {
            recovery.inspect() ?: PickupRecoveryOutcome.EMPTY
        }
    }
    // A pending recovery takes over the whole screen until it is resolved.
    if (recovery != null && recoveryOutcome != PickupRecoveryOutcome.EMPTY) {
        // The recovery screen can replace the outcome through the trailing lambda. Setting it to
        // EMPTY hands control back to the form below.
        PickupRecoveryScreen(recoveryOutcome, recovery, onBack, onRecoveryCompleted) { recoveryOutcome = it }
        // Returning early leaves every remember call below out of composition, so that state is
        // forgotten. When the form returns, the draft is loaded again from draftStore, which is
        // why each edit is saved immediately.
        return
    }
    var promotionAvailable by remember(sessionGeneration) { mutableStateOf(false) }
    var promotionQuote by remember(sessionGeneration) { mutableStateOf<PromotionQuote?>(null) }
    var promotionChecking by remember(sessionGeneration) { mutableStateOf(false) }
    // Any failure, including a null checkout response, leaves promotions unavailable instead of
    // breaking the form.
    LaunchedEffect(promotionClient, sessionGeneration) {
        promotionAvailable = runCatching {
            if (promotionClient == null) false else promotionClient.checkout()?.promotionCodesAvailable == true
        }.getOrDefault(false)
    }

    val cartState by cart.state.collectAsStateWithLifecycle()
    // Loaded once each time this state enters composition. After that, updateDraft keeps the state
    // and the store in step.
    var draft by remember { mutableStateOf(draftStore.load()) }
    var error by remember { mutableStateOf<PickupOrderError?>(null) }
    var showFieldErrors by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var privacyRetry by remember { mutableStateOf(false) }
    var privacyPolicy by remember { mutableStateOf<PickupPrivacyPolicy?>(null) }
    // Defaults to "not saved, not an account". This is what guests get and what the lookup falls
    // back to when no policy or privacy client exists.
    var privacyStatus by remember(sessionGeneration) { mutableStateOf(OrderPrivacyStatus(saved = false, isAccount = false)) }
    var privacyChecked by remember { mutableStateOf(false) }
    // Starts true so that submit stays disabled until the first privacy lookup has completed.
    var privacyLoading by remember { mutableStateOf(true) }
    var privacyUnavailable by remember { mutableStateOf(false) }
    // Acts only as a trigger. Incrementing it restarts the privacy lookup effect, after a retry
    // tap or after the account authorization dialog closes.
    var attemptCount by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // The three requesters chain keyboard Next actions from name to phone to email. They also let
    // a failed submit focus the first field with an error.
    val fullNameFocus = remember { FocusRequester() }
    val phoneFocus = remember { FocusRequester() }
    val emailFocus = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Errors are computed only after a submit attempt has failed validation. Any later edit clears
    // showFieldErrors, so the messages stay hidden until the next attempt.
    val fieldErrors = if (showFieldErrors) pickupContactFieldErrors(
        draft.fullName,
        draft.phone,
        draft.email
    ) else emptyMap()

    // Edits are ignored while a request is in flight.
    fun updateDraft(next: PickupRequestDraft) {
        // Once submitting is true, all edits, including location taps, are dropped. The request
        // already sent therefore still matches the saved draft.
        if (!submitting) {
            draft = next
            draftStore.save(draft)
            // Any edit also clears the banner error and the field errors, because they described
            // the previous values.
            error = null
            showFieldErrors = false
        }
    }

    // Shown only when an account customer asked to authorize and a privacy client exists. Closing
    // the dialog bumps attemptCount so the saved status is fetched again.
    if (privacyRetry && privacyClient != null) {
        AccountOrderPrivacyDialog(
            client = privacyClient,
            onClose = { privacyRetry = false; attemptCount += 1 }
        )
    }
    // Re-runs on a new client, a retry, or a new session. Each run resets the flags first, so
    // stale results never enable submit.
    LaunchedEffect(client, attemptCount, sessionGeneration) {
        privacyLoading = true
        privacyUnavailable = false
        // A guest must tick consent again after every reload, because the policy version can
        // change between lookups.
        privacyChecked = false
        try {
            privacyPolicy = client.activePickupPrivacyPolicy()
            val current = privacyPolicy
            // The account status is asked for the active policy's version. A null answer counts as
            // not saved and not an account, which routes the customer to guest consent.
            privacyStatus = if (current == null || privacyClient == null)
                OrderPrivacyStatus(saved = false, isAccount = false)
            else privacyClient.orderStatus("pickup_request", current.version)
                ?: OrderPrivacyStatus(saved = false, isAccount = false)
        } catch (e: CancellationException) {
            // Rethrown so that a restarted or cancelled effect ends quietly instead of showing the
            // unavailable notice.
            throw e
        } catch (_: Exception) {
            // Any other failure blocks submit and shows the retry notice below.
            privacyUnavailable = true
        } finally {
            // The finally block clears loading on success and on failure alike. Without it the
            // spinner and the disabled button would stay.
            privacyLoading = false
        }
    }

    // The root modifiers are ordered on purpose. imePadding comes before verticalScroll, so the
    // scrollable area shrinks above the keyboard. A tap on empty space clears focus. The final
    // 22dp padding sits inside the scrolled content.
    CommerceScaffold(
        topBar = { CommerceTopAppBar({ Text("Recogida") }, { CommerceBackButton(onBack) }) }
    ) { paddings ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddings)
                .imePadding()
                .pointerInput(focusManager) { detectTapGestures { focusManager.clearFocus() } }
                .verticalScroll(rememberScrollState())
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("Solicitar recogida", style = MaterialTheme.typography.headlineLarge)
            Text(
                "Revisaremos la disponibilidad de tu pedido y, si hay unidades, guardaremos tu reserva por un tiempo limitado.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Holds either a submission error or the privacy-required error. Any draft edit clears
            // it.
            error?.let {
                CommerceNotice(
                    title = "Revisa tu solicitud",
                    message = errorMessage(it),
                    error = true
                )
            }

            SectionCard(
                title = "Sede de recogida",
                description = "Elige dónde recogerás tu pedido."
            ) {
            // Each location button takes an equal share of the row through weight(1f) and is at
            // least 48dp tall.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Every location is drawn, one button per entry. The chosen one is a filled Button
                // marked selected for accessibility, and the others are outlined.
                PickupLocation
                    .entries
                    .forEach { location ->
                        if (draft.location == location) {
                            // Tapping the already selected location still calls updateDraft, which
                            // clears the errors shown.
                            Button(
                                onClick = {
                                    focusManager.clearFocus()
                                    updateDraft(draft.copy(location = location))
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp)
                                    .semantics { selected = true }
                            ) {
                                Text(location.displayName)
                            }
                        } else OutlinedButton(
                            onClick = {
                                focusManager.clearFocus()
                                updateDraft(draft.copy(location = location))
                            },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .semantics { selected = false }
                        ) { Text(location.displayName) }
                    }
            }
            }

            SectionCard(
                title = "Tus datos",
                description = "Los usaremos solo para identificar tu reserva al recogerla."
            ) {
            // Each field reports its validation message both as the semantics error and as
            // supporting text.
            OutlinedTextField(
                value = draft.fullName,
                onValueChange = {
                    updateDraft(draft.copy(fullName = it))
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(fullNameFocus)
                    .testTag("pickup-name")
                    .semantics { fieldErrors[PickupRequestField.FULL_NAME]?.let { error(it) } },
                isError = PickupRequestField.FULL_NAME in fieldErrors,
                label = { Text("Nombre completo") },
                supportingText = {
                    fieldErrors[PickupRequestField.FULL_NAME]?.let {
                        // A polite live region makes screen readers announce the message when it
                        // appears after a failed submit.
                        Text(it, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { phoneFocus.requestFocus() }),
                singleLine = true,
            )
            // A phone keyboard is requested, and Next moves focus on to the email field.
            OutlinedTextField(
                value = draft.phone,
                onValueChange = {
                    updateDraft(draft.copy(phone = it))
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(phoneFocus)
                    .testTag("pickup-phone")
                    .semantics { fieldErrors[PickupRequestField.PHONE]?.let { error(it) } },
                isError = PickupRequestField.PHONE in fieldErrors,
                label = { Text("Celular colombiano") },
                supportingText = {
                    fieldErrors[PickupRequestField.PHONE]?.let {
                        Text(it, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                    }
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(onNext = { emailFocus.requestFocus() }),
                singleLine = true
            )
                // Email is optional. A blank value is sent as null in the request, and Done hides
                // the keyboard.
                OutlinedTextField(value = draft.email,
                onValueChange = { updateDraft(draft.copy(email = it)) },
                modifier = Modifier.fillMaxWidth().focusRequester(emailFocus).testTag("pickup-email").semantics { fieldErrors[PickupRequestField.EMAIL]?.let { error(it) } },
                isError = PickupRequestField.EMAIL in fieldErrors,
                label = { Text("Correo (opcional)") },
                supportingText = { fieldErrors[PickupRequestField.EMAIL]?.let { Text(it, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { keyboardController?.hide(); focusManager.clearFocus() }),
                singleLine = true)
            }

            // Account customers authorize once in their account; guests consent
            // locally to the active policy.
            if (privacyLoading) CommerceStateCard("Verificando información de privacidad…", loading = true)
            else if (privacyUnavailable) {
                // This notice replaces the consent controls whenever the lookup failed. Submit
                // stays disabled until a retry succeeds.
                CommerceNotice("Información de privacidad", "No pudimos verificarla. Reintenta cuando tengas conexión.", error = true)
                // Setting privacyLoading right away shows the spinner and disables submit before
                // the restarted effect runs.
                TextButton(onClick = { privacyLoading = true; attemptCount += 1 }, modifier = Modifier.heightIn(min = 48.dp)) { Text("Reintentar") }
            } else if (privacyStatus.isAccount) {
                // An account customer who has already saved the authorization sees nothing here,
                // because canSubmit accepts saved.
                if (!privacyStatus.saved) {
                    Text("Completa una vez la autorización de pedidos en tu cuenta.")
                    // Raises privacyRetry, which opens AccountOrderPrivacyDialog above.
                    OutlinedButton(onClick = { privacyRetry = true }) { Text("Autorizar pedidos") }
                }
            } else privacyPolicy?.let { policy ->
                SectionCard(title = "Privacidad", description = null) {
                    // Shown only to non-account customers when an active policy exists. With no
                    // policy, nothing is shown and no consent is needed.
                    CommerceConsent(
                        "He leído la política y autorizo este tratamiento para mi solicitud de recogida.",
                        privacyChecked,
                        { privacyChecked = it }
                    )
                    // Opens the policy's own URL through the platform URI handler.
                    TextButton(onClick = { uriHandler.openUri(policy.policyUrl) }) { Text("Ver política de privacidad") }
                }
            }

            SectionCard(title = "Resumen", description = null) {
                // Each cart line is listed. When there is no cart, no rows are drawn.
                cartState.cart?.lines?.let { lines ->
                    lines.forEach { line ->
                        CheckoutProductRow(
                            line.snapshot.productName,
                            line.snapshot.presentation,
                            line.quantity,
                            line.snapshot.priceCop,
                            line.snapshot.imageUrl
                        )
                    }
                }
                // The field also stays visible while a quote exists or a check is running, even if
                // availability becomes false. It requires a promotion client and an enabled
                // recovery.
                if ((promotionAvailable || promotionQuote != null || promotionChecking) &&
                    promotionClient != null && recovery != null && recovery.enabled
                ) {
                    // Keying on the session drops the field's internal state, such as a typed
                    // code, when the session changes.
                    key(sessionGeneration) {
                        // Entry is enabled only while promotions are available and nothing is
                        // submitting. The other flag keeps the field usable for removal whenever
                        // no request is running. The callbacks write the quote and check state
                        // that canSubmit and the summary read.
                        PromotionCodeField(
                            listOf(cartState.cart, sessionGeneration, promotionAvailable),
                            promotionQuote,
                            promotionAvailable && !submitting,
                            !submitting,
                            { promotionQuote = it },
                            { promotionChecking = it },
                            { code -> PromotionLookup(promotionClient)(code) }
                        )
                    }
                }
                // A valid quote replaces the plain subtotal with the promotion summary.
                if (promotionQuote != null) {
                    PromotionSummary(promotionQuote!!)
                } else {
                    CheckoutAmountRow("Total", cartState.subtotalCop, true)
                }
            }

            // Privacy passes in one of three ways: there is no active policy, a guest ticked
            // consent, or the authorization is already saved. Example: a guest with a policy and
            // an unticked box gets false. An account customer with saved = true gets true.
            val canSubmit = !promotionChecking && cartState.readyForPickup && !submitting && !privacyLoading && !privacyUnavailable && (privacyPolicy == null || (!privacyStatus.isAccount && privacyChecked) || privacyStatus.saved)
            Button(
                onClick = {
                    val cartDoc = cartState.cart
                    if (cartDoc == null) {
                        // Without a cart document nothing is sent and no message is shown.
                        return@Button
                    }
                    if (privacyPolicy != null && !privacyStatus.saved && (privacyStatus.isAccount || !privacyChecked)) {
                        error = PickupOrderError.PrivacyAuthorizationRequired
                        return@Button
                    }
                    val request = PickupOrderRequest(
                        idempotencyKey = "00000000-0000-4000-8000-000000000001",
                        trackingToken = "A".repeat(43),
                        phone = draft.phone,
                        fullName = draft.fullName,
                        email = draft.email.ifBlank { null },
                        location = draft.location,
                        items = cartDoc.lines.map { line ->
                            PickupOrderLine(
                                line.variantID,
                                line.quantity,
                                expectedPriceCop = promotionQuote?.let { line.snapshot.priceCop }
                            )
                        },
                        privacyPolicyVersion = privacyPolicy?.version,
                        privacyCaptureChannel = privacyPolicy?.let { "android" },
                        promotion = promotionQuote?.encoded
                    )
                    if (!request.isValid) {
                        // Field errors are revealed, the banner is cleared, and focus goes to the
                        // first failing field in the order name, phone, email.
                        showFieldErrors = true
                        error = null
                        val validationErrors = pickupContactFieldErrors(
                            draft.fullName,
                            draft.phone,
                            draft.email
                        )
                        // There is no else branch. If none of the three fields has an error, focus
                        // does not move.
                        when {
                            PickupRequestField.FULL_NAME in validationErrors -> fullNameFocus.requestFocus()
                            PickupRequestField.PHONE in validationErrors -> phoneFocus.requestFocus()
                            PickupRequestField.EMAIL in validationErrors -> emailFocus.requestFocus()
                        }
                    } else {
                        // Set before the coroutine starts. The button becomes disabled and edits
                        // are blocked at once, so a second tap cannot start another request.
                        submitting = true
                        error = null
                        scope.launch {
                            // State is passed as getters and setters rather than values. The
                            // coroutine therefore reads and writes this screen's current state
                            // after each suspension, not a copy captured at launch.
                            submitPickupRequest(
                                recovery = recovery,
                                cart = cart,
                                cartDoc = cartDoc,
                                request = request,
                                attemptStore = attemptStore,
                                client = client,
                                draftStore = draftStore,
                                onConfirmed = onConfirmed,
                                hasCurrentReceipt = hasCurrentReceipt,
                                onOpenExistingReceipt = onOpenExistingReceipt,
                                onRecoveryOutcome = { recoveryOutcome = it },
                                currentSubmitting = { submitting },
                                currentError = { error },
                                onSubmitting = { submitting = it },
                                onError = { error = it },
                                onDraft = { draft = it },
                                currentDraft = { draft }
                            )
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .semantics { contentDescription = "Confirmar solicitud de recogida" },
                enabled = canSubmit
            ) {
                // The label turns into a loading indicator for as long as submitting is true.
                if (submitting) {
                    CommerceLoading("Solicitando…")
                } else {
                    Text("Confirmar solicitud")
                }
            }
        }
    }
}

/**
 * Wraps a titled section in a card. The title is marked as a heading for accessibility navigation.
 */
@Composable
private fun SectionCard(
    title: String,
    description: String?,
    content: @Composable () -> Unit
) {
    CommerceCard {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                title,
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium
            )
            // A null description draws no text at all, so there is no empty gap.
            description?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            content()
        }
    }
}

/**
 * There is no else branch, so every error value must map to a message here for this expression to
 * compile.
 */
private fun errorMessage(error: PickupOrderError): String = when (error) {
    PickupOrderError.InvalidRequest -> "Revisa tu nombre y celular colombiano antes de continuar."
    PickupOrderError.RateLimited -> "Hiciste varios intentos. Espera un momento y vuelve a intentarlo."
    // This message tells the customer to retry without changes, because the request may already
    // exist on the server.
    PickupOrderError.Offline -> "No recibimos la confirmación. La reserva podría haberse creado. Conservamos tu carrito y tus datos; reintenta sin cambiarlos para consultar la misma solicitud."
    PickupOrderError.PickupUnavailable -> "La sede seleccionada no está recibiendo solicitudes en este momento. Intenta nuevamente dentro de su horario de atención."
    PickupOrderError.Rejected -> "No pudimos crear la reserva. Revisa la disponibilidad y vuelve a intentarlo."
    PickupOrderError.Unavailable -> "El servicio no está disponible ahora. Conservamos tu carrito para que reintentes."
    PickupOrderError.InvalidResponse -> "No pudimos confirmar la reserva de forma segura. Conservamos tu carrito."
    PickupOrderError.AlreadyRegistered -> "Esta solicitud ya quedó registrada. Conservamos tu carrito; para recogerla, comunícate con la sede."
    PickupOrderError.ClosedAttempt -> "La solicitud anterior ya terminó. Conservamos tu carrito; puedes confirmar una nueva solicitud."
    PickupOrderError.TrackingUnavailable -> "No pudimos verificar esta recogida. Contacta la sede."
    PickupOrderError.PrivacyAuthorizationRequired -> "Lee y acepta la información de privacidad antes de confirmar la solicitud."
}

// SHA-256 hex digest of the trimmed contact data, location and sorted cart lines.
internal fun requestFingerprint(draft: PickupRequestDraft, items: List<PickupOrderLine>): String {
    // Sorting by variant ID makes the digest independent of cart order. For example, lines b×2 and
    // a×1 both become "a:1,b:2".
    val lines = items
        .sortedBy { it.variantID }
        .joinToString(",") { "${it.variantID}:${it.quantity}" }
    // Trimming makes surrounding whitespace irrelevant. The location contributes its wire value,
    // not its display name.
    val canonical = listOf(
        draft.fullName.trim(),
        draft.phone.trim(),
        draft.email.trim(),
        draft.location.wireValue,
        lines
    ).joinToString("|")
    // Each digest byte is formatted as two lowercase hex digits, giving 64 characters.
    return MessageDigest.getInstance("SHA-256")
        .digest(canonical.encodeToByteArray())
        .joinToString("") { "%02x".format(it) }
}

/**
 * Formats a whole-peso amount in the es-CO currency style with no decimal places.
 */
private fun price(value: Long): String {
    val format = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-CO"))
    // Fraction digits are set to zero so amounts are shown as whole pesos.
    format.maximumFractionDigits = 0
    return format.format(value)
}
