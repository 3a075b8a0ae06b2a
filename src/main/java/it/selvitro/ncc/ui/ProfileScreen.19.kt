/*
 * Renders a sheet form for creating or editing a driver tied to a course, keeping each field in
 * remembered state keyed on the existing card. Tapping save launches a coroutine that builds a
 * DriverCard from the current fields and hands it to the caller's suspending onSave. On success
 * the sheet closes. On failure a shortened error appears and the button is re-enabled.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CompareArrows
import androidx.compose.material.icons.filled.Error
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccBareTextField
import it.selvitro.ncc.design.NccFieldBox
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle
import kotlinx.coroutines.launch

@Composable
internal fun DriverFormSheet(
    course: CategoryCourse,
    existing: DriverCard?,
    onDismiss: () -> Unit,
    onSave: suspend (DriverCard) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition from place and category; only its username is used, as the
    // default for a new driver and as the username placeholder.
    val initial = deriveCredentials(course.place, course.category)
    // Keyed on existing, so passing a different card, or switching to null, discards typed edits
    // and reloads the fields; a null card starts them blank.
    val name = remember(existing) { mutableStateOf(existing?.name ?: "") }
    val phone = remember(existing) { mutableStateOf(existing?.phone ?: "") }
    val username = remember(existing) { mutableStateOf(existing?.username ?: initial.username) }
    val password = remember(existing) { mutableStateOf(existing?.password ?: "") }
    // Not keyed on existing, so the in-flight flag and any error message survive a change of card.
    val saving = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val cat = course.category.catLabel()
    // Only the name is required. A name of "  " is blank, so the button stays disabled; phone,
    // username and password may be empty.
    val canSave = name.value.isNotBlank() && !saving.value
    NccSheetScaffold(
        eyebrowColor = BkColor.purple,
        title = if (existing == null) "NUOVO autista · $cat" else "Modifica ${existing.name}",
        onDismiss = onDismiss,
        footer = {
            val onSaveTap = remember<() -> Unit>(scope, onSave, onDismiss, name, phone, username, password) {
                {
                    scope.launch {
                        // Setting saving first shows the loading state and makes canSave false,
                        // blocking a second tap while onSave is suspended; the old error is
                        // cleared before the new attempt.
                        saving.value = true; err.value = null
                        // Any exception thrown by onSave lands in onFailure instead of escaping
                        // the coroutine.
                        runCatching {
                            onSave(
                                DriverCard(
                                    name = name.value,
                                    phone = phone.value,
                                    username = username.value,
                                    password = password.value,
                                )
                            )
                        }
                            .onSuccess { onDismiss() }
                            .onFailure { e ->
                                err.value = (e.message ?: "Salvataggio non riuscito").replace("\"", "'").take(120)
                                // Only failure resets the flag; on success the sheet is dismissed
                                // with saving still true. A null message falls back to the default
                                // text, and double quotes become apostrophes before the message is
                                // cut to 120 characters.
                                saving.value = false
                            }
                    }
                }
            }
            NccButton(
                label = "Salva", onClick = onSaveTap, style = NccButtonStyle.Brand,
                loading = saving.value, enabled = canSave, testTag = "driver-form-save",
            )
        },
    ) {
        // If either place or category is non-zero, the replacement wording is shown. For example,
        // place 0 with category 5 still shows it. Only when both are zero does the generic
        // creation text appear.
        NccNotice(
            tone = NccNoticeTone.Fleet,
            icon = Icons.AutoMirrored.Outlined.CompareArrows,
            text = if (course.place != 0L || course.category != 0L) "Sostituisci l'autista di ${course.place.fmtEur} · $cat. Le credenziali app sono pre-compilate, personalizzale." else "Crea un autista: le credenziali suggerite puoi personalizzarle",
        )
        NccFieldBox("Nome e cognome") {
            NccBareTextField(
                name.value, { name.value = it }, Modifier.fillMaxWidth(), "es. Mario Rossi",
                nccTextStyle(15f, color = BkColor.ink), KeyboardOptions(),
            )
        }
        NccFieldBox("Telefono") {
            NccBareTextField(
                phone.value, { phone.value = it }, Modifier.fillMaxWidth(), "es. 333 1234567",
                nccTextStyle(15f, color = BkColor.ink), KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
        }
        // The suggested username is also the placeholder, so a cleared field still shows it, but
        // an empty string is what gets saved.
        NccFieldBox("Username app") {
            NccBareTextField(
                username.value, { username.value = it }, Modifier.fillMaxWidth(), initial.username,
                nccTextStyle(15f, color = BkColor.ink), KeyboardOptions(),
            )
        }
        NccFieldBox("Password") {
            NccBareTextField(
                password.value, { password.value = it }, Modifier.fillMaxWidth(), "es. pass1234",
                nccTextStyle(15f, color = BkColor.ink), KeyboardOptions(keyboardType = KeyboardType.Password),
            )
        }
        NccText(
            text = "Le credenziali l'autista le conserva solo in locale sul suo telefono. l'autista le usa per accedere all'app mobile.",
            style = nccTextStyle(12f, color = BkColor.muted2), modifier = Modifier.padding(horizontal = 4.dp),
        )
        // Shown only after a failed save, and hidden again as soon as the next attempt starts.
        if (err.value != null) NccText(err.value!!, style = nccTextStyle(12f, color = BkColor.danger))
    }
}
