/*
 * Shows the operator settings page and keeps each editable value in its own remembered Compose
 * state. On entry a launched effect loads the settings into those states, and the page then shows
 * a spinner, an error with retry, or the form. The form has three sections (booking terms,
 * operating zones, radar), each with its own save button. Each button launches its save through a
 * shared helper that records which section is busy, which lights that button's spinner, and then
 * reports the outcome in a toast at the bottom.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.SlugName
import it.selvitro.ncc.data.settings
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccCheckboxRow
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccNumberStepper
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPageWidth
import it.selvitro.ncc.design.NccPickerField
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.NccTextField
import it.selvitro.ncc.design.NccToggleRow
import kotlinx.coroutines.launch

/** Blank or non-numeric text gives [default]. */
internal fun settingsIntOr(text: String, default: Int): Int = text.trim().toIntOrNull() ?: default

/** Fills the screen's states from the operator settings. */
internal suspend fun loadSettings(
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    api: NccApi,
    nightPct: MutableState<String>,
    nightStart: MutableState<String>,
    nightEnd: MutableState<String>,
    cancelHours: MutableState<String>,
    autoAcceptHours: MutableState<String>,
    zonesAvailable: MutableState<List<SlugName>>,
    zonesSelected: MutableState<Set<String>>,
    radarEnabled: MutableState<Boolean>,
    radarBaseSlug: MutableState<String>,
    radarBuffer: MutableState<Int>,
    locations: MutableState<List<SlugName>>,
) {
    // Clears any earlier error before fetching, so a retry that succeeds leaves no stale message
    // and the screen falls through to the form.
    isLoading.value = true
    loadError.value = null
    try {
        // The fetch runs before any assignment, so if it throws, every state keeps its previous
        // value and only the error and loading flags change.
        val s = api.settings()
        // Numeric terms become strings because the text fields edit text. The radar buffer stays
        // an Int because the stepper edits numbers.
        autoAcceptHours.value = s.terms.autoAcceptHours.toString()
        cancelHours.value = s.terms.cancellationFreeHours.toString()
        nightPct.value = s.terms.nightSurchargePct.toString()
        nightStart.value = s.terms.nightSurchargeStart
        nightEnd.value = s.terms.nightSurchargeEnd
        zonesAvailable.value = s.zones.available
        // Kept as a set so membership checks for the checkboxes are direct and duplicate slugs
        // from the server collapse into one.
        zonesSelected.value = s.zones.selected.toSet()
        radarEnabled.value = s.radar.enabled
        // A missing base becomes the empty string, which matches no location slug, so the picker
        // later shows "Scegli".
        radarBaseSlug.value = s.radar.baseSlug ?: ""
        radarBuffer.value = s.radar.bufferMin
        locations.value = s.locations
    } catch (e: Exception) {
        // An exception without a message falls back to a fixed Italian network-error text, so the
        // error state always has something to show.
        loadError.value = e.message ?: "Errore di rete."
    }
    // Reached after success and after a caught exception alike, so the spinner always gives way to
    // either the form or the error state.
    isLoading.value = false
}

/** Impostazioni dell'operatore: termini di prenotazione, zone operative, radar. */
@Composable
fun SettingsScreen(
    api: NccApi,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(),
) {
    StatusBarIcons(dark = false)
    // Starts as true so the very first frame shows the spinner rather than an empty form before
    // the launched effect has run.
    val isLoading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val nightPct = remember { mutableStateOf("") }
    val nightStart = remember { mutableStateOf("") }
    val nightEnd = remember { mutableStateOf("") }
    val cancelHours = remember { mutableStateOf("") }
    val autoAcceptHours = remember { mutableStateOf("") }
    val zonesAvailable = remember { mutableStateOf<List<SlugName>>(emptyList()) }
    val zonesSelected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val radarEnabled = remember { mutableStateOf(false) }
    val radarBaseSlug = remember { mutableStateOf("") }
    val radarBuffer = remember { mutableStateOf(0) }
    val locations = remember { mutableStateOf<List<SlugName>>(emptyList()) }
    // Holds the key of the section being saved ("terms", "zones" or "radar") or null. Each save
    // button compares it to its own key to show its spinner.
    val saving = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    val scope = rememberCoroutineScope()

    suspend fun load() = loadSettingsOnStart(
        isLoading, loadError, api, nightPct, nightStart, nightEnd, cancelHours, autoAcceptHours,
        zonesAvailable, zonesSelected, radarEnabled, radarBaseSlug, radarBuffer, locations,
    )
    // Keyed on Unit, so the load runs once when the screen enters composition and not again on
    // recomposition. Later reloads come only from the retry action.
    LaunchedEffect(Unit) { load() }

    // One section saves at a time; the toast tells how it went.
    fun save(section: String, done: String, action: suspend () -> Unit) {
        // Runs in the screen's remembered scope, so the save coroutine lives as long as the screen
        // stays in composition rather than as long as a single click handler.
        scope.launch {
            saving.value = section
            // The try is an expression, so the toast gets a success chip with the given text or a
            // danger chip with the exception message. Without a message it falls back to the same
            // network-error text used when loading.
            toast.value = try {
                action()
                BkToastData(done, BkChipTone.Ok)
            } catch (e: Exception) {
                BkToastData(e.message ?: "Errore di rete.", BkChipTone.Danger)
            }
            // Cleared after either outcome, so the busy button returns to normal even when the
            // save throws.
            saving.value = null
        }
    }

    // One keyboard option is shared by the three numeric fields. The two time fields use the
    // default keyboard because their values contain a colon.
    val numbers = KeyboardOptions(keyboardType = KeyboardType.Number)
    Box(Modifier.fillMaxSize()) {
        NccPage(
            width = NccPageWidth.Reading,
            contentPadding = contentPadding,
            header = { NccPushHeader(title = "Impostazioni", onBack = onBack) },
        ) {
            item {
                // Order matters: loading wins over an error, and an error wins over the form. So
                // the form appears only once loading is false and no error is set.
                when {
                    isLoading.value -> Box(
                        Modifier.fillMaxWidth().padding(top = 60.dp),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = BkColor.azure, strokeWidth = 2.dp) }

                    loadError.value != null -> NccErrorState(
                        title = "Impossibile caricare le impostazioni",
                        message = loadError.value,
                        onRetry = { load() },
                        modifier = Modifier.padding(top = 40.dp),
                    )

                    else -> Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        NccSectionTitle("Termini di prenotazione")
                        NccCard {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Each field writes raw text straight back into its state. Nothing
                                // here checks that the text is numeric before the save is started.
                                NccTextField("Accettazione automatica (ore)", autoAcceptHours.value, { autoAcceptHours.value = it }, placeholder = "72", keyboardOptions = numbers, testTag = "settings-auto-accept")
                                NccTextField("Cancellazione gratuita (ore prima)", cancelHours.value, { cancelHours.value = it }, placeholder = "24", keyboardOptions = numbers, testTag = "settings-cancel-hours")
                                NccTextField("Supplemento notturno (%)", nightPct.value, { nightPct.value = it }, placeholder = "20", keyboardOptions = numbers, testTag = "settings-night-pct")
                                NccTextField("Notturno dalle", nightStart.value, { nightStart.value = it }, placeholder = "22:00", testTag = "settings-night-start")
                                NccTextField("Notturno fino alle", nightEnd.value, { nightEnd.value = it }, placeholder = "06:00", testTag = "settings-night-end")
                            }
                        }
                        NccButton(
                            "Salva termini",
                            onClick = { save("terms", "Termini aggiornati.") { saveTermsSettings(api, autoAcceptHours, cancelHours, nightPct, nightStart, nightEnd) } },
                            style = NccButtonStyle.Navy,
                            icon = NccIcons.checkmark,
                            isLoading = saving.value == "terms",
                            testTag = "settings-save-terms",
                        )

                        NccSectionTitle("Zone operative")
                        NccCard {
                            // One checkbox per available zone, checked when its slug is in the
                            // selected set. Toggling assigns a new set from toggleRegion, and that
                            // assignment is what triggers recomposition.
                            zonesAvailable.value.forEach { zone ->
                                NccCheckboxRow(
                                    title = zone.name,
                                    checked = zone.slug in zonesSelected.value,
                                    onCheckedChange = { zonesSelected.value = toggleRegion(zonesSelected.value, zone.slug) },
                                )
                            }
                        }
                        NccButton(
                            "Salva zone",
                            onClick = { save("zones", "Zone aggiornate.") { saveZonesSelection(api, zonesSelected) } },
                            style = NccButtonStyle.Navy,
                            icon = NccIcons.checkmark,
                            isLoading = saving.value == "zones",
                            testTag = "settings-save-zones",
                        )

                        NccSectionTitle("Radar")
                        NccCard {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                NccToggleRow("Radar attivo", radarEnabled.value, { radarEnabled.value = it })
                                // The label shows the name of the location whose slug equals the
                                // chosen base. For example, with base "" or a slug absent from the
                                // list, it shows "Scegli".
                                NccPickerField(
                                    label = "Base",
                                    selectionLabel = locations.value.firstOrNull { it.slug == radarBaseSlug.value }?.name ?: "Scegli",
                                ) { dismiss ->
                                    locations.value.forEach { loc ->
                                        DropdownMenuItem(
                                            text = { NccText(loc.name) },
                                            onClick = { radarBaseSlug.value = loc.slug; dismiss() },
                                        )
                                    }
                                }
                                NccText("Margine (minuti)")
                                // The stepper is given bounds 0 to 240 in steps of 5, and each
                                // change is written back into the Int state.
                                NccNumberStepper(radarBuffer.value, { radarBuffer.value = it }, range = 0..240, step = 5)
                            }
                        }
                        NccButton(
                            "Salva radar",
                            onClick = { save("radar", "Radar aggiornato.") { saveRadarSettings(api, radarEnabled, radarBaseSlug, radarBuffer) } },
                            style = NccButtonStyle.Navy,
                            icon = NccIcons.checkmark,
                            isLoading = saving.value == "radar",
                            testTag = "settings-save-radar",
                        )
                    }
                }
            }
        }
        // Declared after the page inside the same Box, so it draws on top, anchored bottom-centre.
        // It is lifted by the caller's bottom padding plus 12dp, and dismissing it clears the
        // toast state.
        BkToast(
            data = toast.value,
            onDismiss = { toast.value = null },
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = contentPadding.calculateBottomPadding() + 12.dp),
        )
    }
}
