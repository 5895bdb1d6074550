/*
 * Defines the fixed Spanish labels and the receipt notice for the identity screen as composable
 * lambdas. The RowScope-receiving values plug straight into button content slots, and each one
 * emits a single Text. The account screen that uses them is at the end.
 */
package co.velverel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import co.velverel.app.identity.CustomerAccountSignIn
import co.velverel.app.identity.CustomerOAuthCoordinator
import co.velverel.app.identity.CustomerOAuthProvider
import co.velverel.app.identity.CustomerPickupHistoryClient
import co.velverel.app.identity.CustomerPickupHistoryItem
import co.velverel.app.identity.CustomerPrivacyAuthorizationClient
import co.velverel.app.identity.CustomerPrivacyRequestClient
import co.velverel.app.identity.CustomerPrivacyRight
import co.velverel.app.identity.CustomerSession
import co.velverel.app.notifications.PickupPushController
import co.velverel.app.notifications.PickupPushSettings
import co.velverel.app.pickup.PickupPrivacyPolicy
import co.velverel.app.pickup.PickupReceipt
import co.velverel.app.pickup.ui.pickupDateText
import co.velverel.app.ui.design.CartIconButton
import co.velverel.app.ui.design.CommerceBackButton
import co.velverel.app.ui.design.CommerceCard
import co.velverel.app.ui.design.CommerceConsent
import co.velverel.app.ui.design.CommerceDetail
import co.velverel.app.ui.design.CommerceLoading
import co.velverel.app.ui.design.CommerceNotice
import co.velverel.app.ui.design.CommerceScaffold
import co.velverel.app.ui.design.CommerceSupportingText
import co.velverel.app.ui.design.CommerceTopAppBar
import co.velverel.app.updates.AppUpdateCard
import co.velverel.app.updates.AppUpdateController
import kotlinx.coroutines.launch

internal val createAccountButtonContent: @Composable RowScope.() -> Unit = { Text("Crear cuenta o iniciar sesión") }

internal val logOutButtonContent: @Composable RowScope.() -> Unit = { Text("Cerrar sesión") }

/**
 * This takes no RowScope receiver, so it fits slots that expect a plain composable.
 */
internal val receiptNoticeTextContent: @Composable () -> Unit = {
    Text("El comprobante queda en este dispositivo. No vinculamos una recogida anterior usando tu celular, correo o nombre.")
}

internal val viewCodeStatusButtonContent: @Composable RowScope.() -> Unit = { Text("Ver código y estado") }

internal val acceptAndContinueButtonContent: @Composable RowScope.() -> Unit = { Text("Aceptar y continuar") }

internal val continueWithoutActivationButtonContent: @Composable RowScope.() -> Unit = { Text("Continuar sin activar esta cuenta") }

/**
 * It shows the same text as createAccountButtonContent but is a separate value, so either can
 * change independently.
 */
internal val createAccountSecondButtonContent: @Composable RowScope.() -> Unit = { Text("Crear cuenta o iniciar sesión") }

internal val viewPhotoOrdersButtonContent: @Composable RowScope.() -> Unit = { Text("Ver mis pedidos con fotos") }

internal val retryTextButtonContent: @Composable RowScope.() -> Unit = { Text("Reintentar") }

/**
 * It shows the same text as logOutButtonContent, tinted with the current theme's error color,
 * which is read during composition.
 */
internal val logOutErrorButtonContent: @Composable RowScope.() -> Unit = { Text("Cerrar sesión", color = MaterialTheme.colorScheme.error) }

/**
 * The account screen. Signed out, it offers Google sign-in behind the account privacy notice
 * (consent is asked only when the account has not authorized it yet). Signed in, it shows the
 * pickup history, the order-data authorization, privacy-right requests, push settings, links to
 * orders and addresses, and sign-out. The installed version with its manual check is always shown.
 */
@Composable
internal fun CustomerIdentityScreen(
    onBack: () -> Unit,
    session: CustomerSession,
    isSignedIn: Boolean,
    coordinator: CustomerOAuthCoordinator,
    historyClient: CustomerPickupHistoryClient,
    privacyAuthorizationClient: CustomerPrivacyAuthorizationClient,
    privacyRequestClient: CustomerPrivacyRequestClient,
    pickupReceipt: PickupReceipt?,
    onOpenAddresses: (() -> Unit)?,
    onOpenOrders: () -> Unit,
    onOpenReceipt: () -> Unit,
    onSignedOut: () -> Unit,
    showCartButton: Boolean,
    cartItemCount: Int,
    onOpenCart: () -> Unit,
    pushController: PickupPushController?,
    updateController: AppUpdateController,
) {
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val accountSignIn = remember(session, coordinator, privacyAuthorizationClient) {
        CustomerAccountSignIn(session, privacyAuthorizationClient, { coordinator.prepareSignIn(CustomerOAuthProvider.GOOGLE) })
    }
    DisposableEffect(accountSignIn) { SignInDisposableEffect(accountSignIn) }
    val signingIn = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val privacyPolicy = remember { mutableStateOf<PickupPrivacyPolicy?>(null) }
    val needsConsent = remember { mutableStateOf(false) }
    val privacyAccepted = remember { mutableStateOf(false) }
    val authenticated = remember(session, isSignedIn) { mutableStateOf(isSignedIn || canRecoverSession(session)) }
    val accountPage = remember { mutableStateOf("overview") }
    val historyLoading = remember { mutableStateOf(false) }
    val historyRefreshing = remember { mutableStateOf(false) }
    val historyMessage = remember { mutableStateOf<String?>(null) }
    val history = remember { mutableStateOf(emptyList<CustomerPickupHistoryItem>()) }
    val historyLoaded = remember { mutableStateOf(false) }
    val submittingPrivacyRequest = remember { mutableStateOf(false) }
    val privacyRequestMessage = remember { mutableStateOf<String?>(null) }
    var policyAttempt by remember { mutableIntStateOf(0) }

    // Signed in, the history loads; signed out, the account notice that sign-in needs.
    LaunchedEffect(authenticated.value, policyAttempt) {
        if (authenticated.value) loadCustomerHistory(historyClient, session, historyLoading, historyRefreshing, historyMessage, history, historyLoaded)
        else privacyPolicy.value = runCatching { privacyAuthorizationClient.activePolicy() }.getOrNull()
    }

    CommerceScaffold(
        topBar = {
            CommerceTopAppBar({ Text("Cuenta") }, { CommerceBackButton(onBack) }) {
                if (showCartButton) CartIconButton(cartItemCount, onOpenCart)
            }
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            message.value?.let { CommerceNotice("Cuenta", it, error = true) }
            if (!authenticated.value) {
                CommerceCard {
                    Text("Tu cuenta", style = MaterialTheme.typography.titleLarge)
                    CommerceSupportingText("Inicia sesión con Google para ver tus recogidas y autorizar tus pedidos una sola vez.")
                    val policy = privacyPolicy.value
                    if (needsConsent.value && policy != null) {
                        TextButton(onClick = { uriHandler.openUri(policy.policyUrl) }) { Text("Ver aviso de privacidad") }
                        CommerceConsent(
                            "He leído el aviso y autorizo el tratamiento de mis datos para mi cuenta.",
                            privacyAccepted.value
                        ) { privacyAccepted.value = it }
                        Button(
                            onClick = {
                                scope.launch {
                                    completeCustomerSignIn(accountSignIn, true, signingIn, message, needsConsent, privacyAccepted, authenticated, accountPage, historyClient, session, historyLoading, historyRefreshing, historyMessage, history, historyLoaded)
                                }
                            },
                            enabled = privacyAccepted.value && !signingIn.value,
                            modifier = Modifier.fillMaxWidth(),
                            content = acceptAndContinueButtonContent
                        )
                        TextButton(onClick = { accountSignIn.cancel(); needsConsent.value = false }, content = continueWithoutActivationButtonContent)
                    } else if (policy == null) {
                        CommerceSupportingText("No pudimos cargar el aviso de privacidad de la cuenta.")
                        TextButton(onClick = { policyAttempt++ }, content = retryTextButtonContent)
                    } else Button(
                        onClick = {
                            scope.launch {
                                signInCustomer(accountSignIn, true, signingIn, message, privacyPolicy, needsConsent, privacyAccepted, authenticated, accountPage, historyClient, session, historyLoading, historyRefreshing, historyMessage, history, historyLoaded)
                            }
                        },
                        enabled = !signingIn.value,
                        modifier = Modifier.fillMaxWidth(),
                        content = createAccountButtonContent
                    )
                }
                if (pickupReceipt != null) {
                    receiptNoticeTextContent()
                    OutlinedButton(onClick = onOpenReceipt, modifier = Modifier.fillMaxWidth(), content = viewCodeStatusButtonContent)
                }
            } else {
                remember(session, authenticated.value) { session.displayName() }?.let {
                    Text(it, style = MaterialTheme.typography.headlineSmall)
                }
                CommerceCard {
                    Text("Mis recogidas", style = MaterialTheme.typography.titleLarge)
                    if (historyLoading.value || historyRefreshing.value) CommerceLoading("Cargando tus recogidas…")
                    else if (historyLoaded.value && history.value.isEmpty()) CommerceSupportingText("Aún no tienes recogidas.")
                    history.value.forEach { item ->
                        CommerceDetail(item.publicID, "${item.status.displayName} · ${item.location.displayName} · ${pickupDateText(item.updatedAt)}")
                    }
                    historyMessage.value?.let {
                        CommerceSupportingText(it)
                        TextButton(onClick = {
                            scope.launch { refreshHistoryOnly(historyClient, session, historyLoading, historyRefreshing, historyMessage, history, historyLoaded) }
                        }, content = retryTextButtonContent)
                    }
                }
                OutlinedButton(onClick = onOpenOrders, modifier = Modifier.fillMaxWidth(), content = viewPhotoOrdersButtonContent)
                onOpenAddresses?.let { TextButton(onClick = it, content = viewAddressesTextButtonContent) }
                AccountOrderPrivacyCard(privacyAuthorizationClient)
                CommerceCard {
                    Text("Tus datos personales", style = MaterialTheme.typography.titleMedium)
                    CustomerPrivacyRight.entries.forEach { right ->
                        TextButton(onClick = {
                            scope.launch { submitPrivacyRequest(submittingPrivacyRequest, privacyRequestMessage, privacyRequestClient, right) }
                        }, enabled = !submittingPrivacyRequest.value) { Text(right.label) }
                    }
                    privacyRequestMessage.value?.let { CommerceSupportingText(it) }
                }
                pushController?.let { PickupPushSettings(it) }
                OutlinedButton(
                    onClick = {
                        session.clear()
                        authenticated.value = false
                        history.value = emptyList()
                        historyLoaded.value = false
                        onSignedOut()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = logOutErrorButtonContent
                )
            }
            AppUpdateCard(updateController, account = true)
        }
    }
}
