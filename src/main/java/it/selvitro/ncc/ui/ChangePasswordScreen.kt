/*
 * Lets the user change their password. The screen keeps both field values, a saving flag, an error
 * message and a toast in remembered state, and the footer button launches submitPasswordChange
 * with all of these holders. changePasswordErrorMessage passes a server message through unchanged
 * and substitutes a generic network message only when it is blank. The save button stays disabled
 * while saving and while either field is blank; the error notice and the toast are drawn from the
 * state handed to submitPasswordChange.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccBareTextField
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccFieldBox
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPageWidth
import it.selvitro.ncc.design.NccPushHeader
import kotlinx.coroutines.launch

/** Messaggio leggibile per gli errori del cambio password (il server risponde già in italiano). */
internal fun changePasswordErrorMessage(raw: String): String = raw.ifBlank { "Errore di rete. Riprova." }

/** Cambio della password di accesso: password attuale e nuova, salvate con [submitPasswordChange]. */
@Composable
fun ChangePasswordScreen(api: NccApi, onBack: () -> Unit, contentPadding: PaddingValues = PaddingValues()) {
    // Scope tied to this screen, so the launched save is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Plain remember, so the typed passwords are not written to saved state and are lost if the
    // activity is recreated.
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    // The Box lets the toast overlay the bottom of the page.
    Box(Modifier.fillMaxSize().background(BkColor.bg)) {
        NccPage(
            width = NccPageWidth.Reading,
            contentPadding = contentPadding,
            header = { NccPushHeader(title = "Cambia password", onBack = onBack) },
            footer = {
                NccButton(
                    "Salva password",
                    { scope.launch { submitPasswordChange(isSaving, errorMessage, api, current, next, onBack, toast) } },
                    NccButtonStyle.Navy,
                    isLoading = isSaving.value,
                    enabled = !isSaving.value && current.value.isNotBlank() && next.value.isNotBlank(),
                    testTag = "password-save",
                )
            },
        ) {
            // Both fields are built from one list of label, state and test tag, so they share the
            // same box and keyboard options.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    listOf(Triple("Password attuale", current, "password-current"), Triple("Nuova password", next, "password-new"))
                        .forEach { (label, state, tag) ->
                            NccFieldBox(label) {
                                // Each field writes straight into its own state.
                                // KeyboardType.Password only selects the keyboard; on its own it
                                // does not mask the text.
                                NccBareTextField(
                                    state.value, { state.value = it }, Modifier.fillMaxWidth().testTag(tag), null,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                                )
                            }
                        }
                    // The notice appears only while an error message is set.
                    errorMessage.value?.let { NccNotice(NccNoticeTone.Danger, icon = Icons.Filled.Error, text = it) }
                }
            }
        }
        // The bottom padding adds 12 dp to the page's bottom inset, so the toast sits above it.
        BkToast(
            data = toast.value,
            onDismiss = { toast.value = null },
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = contentPadding.calculateBottomPadding() + 12.dp),
        )
    }
}
