/*
 * Renders the operator login screen: it collects email and password, calls `AuthStore.login` in a
 * coroutine and shows any failure under the fields. `LoginScreen` owns all the state and passes it
 * by value and callback to the stateless `LoginForm`, which lays out the brand, two
 * `LoginTextField` inputs, the submit button and a link to registration. The layout class is
 * computed from the available width and provided through composition locals before `LoginForm`
 * reads it back with `nccLayout()`. Choosing registration replaces the whole screen with the
 * signup wizard until its back callback clears the flag.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkType
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.AuthException
import it.selvitro.ncc.data.AuthStore
import it.selvitro.ncc.design.LocalNccLayout
import it.selvitro.ncc.design.LocalNccProminentForm
import it.selvitro.ncc.design.NccBrand
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccFieldBox
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccPageWidth
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle
import it.selvitro.ncc.ui.signup.SignupWizardScreen

import kotlinx.coroutines.launch

/**
 * Schermata di login dell'operatore NCC; da qui si apre anche il wizard di registrazione.
 */
@Composable
fun LoginScreen(auth: AuthStore, modifier: Modifier = Modifier) {
    // The email uses `rememberSaveable`, so it survives activity recreation. The password, loading
    // flag and error use plain `remember`, so the password is never written to saved instance
    // state and is empty again after a rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Navigazione in-app al wizard di registrazione
    var showSignup by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val canSubmit = email.trim().isNotEmpty() && password.isNotEmpty() && !isLoading

    // The state above is declared before this early return, so it keeps its values while the
    // wizard is shown and is still there when `onBack` returns to the form.
    if (showSignup) {
        SignupWizardScreen(onBack = { showSignup = false })
        return
    }

    // `submit` rechecks `canSubmit` because the IME Go action can call it even when the button is
    // disabled. Focus is cleared first to close the keyboard. Setting `isLoading` before launching
    // disables the button on the next recomposition.
    fun submit() {
        if (!canSubmit) return
        focusManager.clearFocus()
        errorMessage = null
        isLoading = true
        scope.launch {
            try {
                // The trimmed email is sent and the password is sent unchanged. On success this
                // block changes no state except through `finally`.
                auth.login(email.trim(), password)
            } catch (e: Exception) {
                // An `AuthException` with a non-null message shows that message. Any other
                // exception, or an `AuthException` whose message is null, shows the generic
                // Italian text instead.
                errorMessage = (e as? AuthException)?.message ?: "Accesso non riuscito. Riprova."
            } finally {
                // Runs on both success and failure, so the button never stays in its loading state
                // after the call returns or throws.
                isLoading = false
            }
        }
    }

    StatusBarIcons(dark = false)
    BoxWithConstraints(modifier.fillMaxSize().background(BkColor.screen)) {
        // The class is taken from the full-screen width. Providing it through `LocalNccLayout`
        // lets every descendant that calls `nccLayout()` see the same value.
        // `LocalNccProminentForm` is set to true for the whole form subtree.
        val nlc = NccLayoutClass.of(maxWidth)
        CompositionLocalProvider(
            LocalNccLayout provides nlc,
            LocalNccProminentForm provides true,
        ) {
            LoginForm(
                email = email,
                onEmailChange = { email = it },
                password = password,
                onPasswordChange = { password = it },
                isLoading = isLoading,
                errorMessage = errorMessage,
                canSubmit = canSubmit,
                onLogin = ::submit,
                onSignup = { showSignup = true },
            )
        }
    }
}

/** Form di accesso con email, password e collegamento alla registrazione. */
@Composable
private fun LoginForm(
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    canSubmit: Boolean,
    onLogin: () -> Unit,
    onSignup: () -> Unit,
) {
    val nlc = nccLayout()
    // Remembered so the same requester stays attached to the password field across recompositions.
    // The email field's Next action uses it to move focus.
    val passwordFocus = remember { FocusRequester() }
    // Il contenuto resta dentro le barre di sistema e sopra la tastiera.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars)
            .imePadding(),
    ) {
        // The outer column scrolls, so the form stays reachable when `imePadding` shrinks the
        // space left for it above the keyboard.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Except on `Compact`, the minimum height equals the inset-padded box's `maxHeight`,
            // so `spacedBy(..., CenterVertically)` centres the content on screen. On `Compact` the
            // content starts at the top and relies on the hero's 72 dp top padding. The width is
            // capped at the form page width for the current class.
            Column(
                Modifier
                    // Compact: nessuna altezza minima; altrimenti riempie l'altezza disponibile.
                    .heightIn(min = if (nlc == NccLayoutClass.Compact) 0.dp else this@BoxWithConstraints.maxHeight)
                    .widthIn(max = NccDims.maxWidth(NccPageWidth.Form, nlc))
                    .padding(horizontal = if (nlc == NccLayoutClass.Compact) 0.dp else NccDims.gutter(nlc)),
                verticalArrangement = Arrangement.spacedBy(nlc.pick(30.dp, 36.dp, 40.dp, 44.dp), Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
            // Each `nlc.pick` call chooses one of its four values according to the layout class,
            // scaling the hero's key width and wordmark size.
            NccBrand.Hero(
                keyWidth = nlc.pick(130.dp, 170.dp, 200.dp, 220.dp),
                wordmarkSize = nlc.pick(40f, 44f, 48f, 52f),
                modifier = Modifier.padding(top = if (nlc == NccLayoutClass.Compact) 72.dp else 0.dp),
            )

            // On `Compact` the outer column has no horizontal padding, so this column adds 24 dp.
            // Other classes already receive the gutter from the outer column and get none here.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = if (nlc == NccLayoutClass.Compact) 24.dp else 0.dp),              verticalArrangement = Arrangement.spacedBy(nlc.pick(14.dp, 16.dp, 18.dp, 20.dp)),
                horizontalAlignment = Alignment.Start,
            ) {
                NccFieldBox(label = "Email") {
                    LoginTextField(
                        value = email,
                        onValueChange = onEmailChange,
                        placeholder = "nome@esempio.it",
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                        keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
                        tag = "login-email-field",
                    )
                }
                NccFieldBox(label = "Password") {
                    // The Go action calls `onLogin`, which is `submit`, so pressing Go while the
                    // form is incomplete or loading does nothing.
                    LoginTextField(
                        value = password,
                        onValueChange = onPasswordChange,
                        placeholder = "••••••••",
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Go,
                        keyboardActions = KeyboardActions(onGo = { onLogin() }),
                        tag = "login-password-field",
                        focusRequester = passwordFocus,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }

                // Shown only while an error is set; `submit` clears it at the start of each
                // attempt.
                if (errorMessage != null) {
                    NccText(
                        errorMessage,
                        style = nccTextStyle(nlc.pick(13f, 14f, 15f, 16f), FontWeight.SemiBold, BkColor.danger),
                    )
                }

                // `enabled` follows `canSubmit`, and `isLoading` is passed separately so the
                // button can show progress while it is disabled.
                NccButton(
                    title = "Accedi",
                    onClick = onLogin,
                    style = NccButtonStyle.Azure,
                    enabled = canSubmit,
                    isLoading = isLoading,
                    testTag = "login-submit-button",
                    modifier = Modifier.padding(top = 6.dp),
                )

                // The two `weight(1f)` lines share the width left after the label equally, so the
                // label stays centred between them.
                Row(
                    Modifier.padding(top = nlc.pick(18.dp, 18.dp, 20.dp, 22.dp)),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.weight(1f).height(1.dp).background(BkColor.line))
                    NccText("SEI NUOVO?", style = BkType.labelStyle(nlc.pick(10f, 11f, 12f, 12.5f).sp).copy(color = BkColor.muted))
                    Box(Modifier.weight(1f).height(1.dp).background(BkColor.line))
                }
                // `onSignup` sets `showSignup` in `LoginScreen`, and the next composition returns
                // early into the wizard.
                NccButton(
                    title = "Iscriviti come operatore NCC",
                    onClick = onSignup,
                    style = NccButtonStyle.Outline,
                    testTag = "login-signup-button",
                )
            }
            }
        }
    }
}

/**
 * Campo di testo a riga singola con segnaposto e cursore azzurro, nello stile di testo corrente.
 */
@Composable
private fun LoginTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    keyboardActions: KeyboardActions,
    tag: String,
    focusRequester: FocusRequester? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // The field text and the placeholder both use the ambient text style, so they match whatever
    // the enclosing container provides. Only the placeholder's colour is changed.
    val style = LocalTextStyle.current
    // Autocorrect is turned off and the field is single-line, so Enter does not insert a newline
    // and the IME action is used instead. The focus requester is attached only when one is passed.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
            .testTag(tag),
        textStyle = style,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction, autoCorrectEnabled = false),
        keyboardActions = keyboardActions,
        singleLine = true,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(BkColor.azure),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder appears only while the value is empty. It is drawn before
                // `inner()`, so the real input sits above it in the same `Box`.
                if (value.isEmpty()) {
                    NccText(placeholder, style = style.copy(color = BkColor.faint))
                }
                // `inner()` draws the editable text and cursor. Without this call the field would
                // show nothing and accept no input.
                inner()
            }
        },
    )
}
