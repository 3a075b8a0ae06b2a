/*
 * Loads the regions the driver can choose from, together with the current selection, from NccApi.
 * The user ticks regions on or off, then saves the selection back. All screen state lives in
 * remembered Compose state. load runs once on entry and again on retry, while save runs in the
 * composition's coroutine scope and returns via onBack on success. The body shows exactly one of
 * four states, checked in order: loading, error, empty, list. The save footer appears only in the
 * list state, and a toast overlays the bottom of the page.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.regions
import it.selvitro.ncc.data.setRegions
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccCheckboxRow
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPageWidth
import it.selvitro.ncc.design.NccPushHeader
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Returns a new set without mutating the input. For example, with {"Lazio"}, toggling "Lazio"
 * gives {} and toggling "Umbria" gives {"Lazio", "Umbria"}.
 */
fun toggleRegion(selected: Set<String>, region: String): Set<String> =
    if (region in selected) selected - region else selected + region

/** Selezione delle regioni di operatività. */
@Composable
fun RegionsScreen(
    api: NccApi,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(),
) {
    StatusBarIcons(dark = false)

    var available by remember { mutableStateOf<List<String>>(emptyList()) }
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Starts true so the first frame shows the spinner instead of the empty state while the first
    // load is still pending.
    var isLoading by remember { mutableStateOf(true) }
    var isSaving by remember { mutableStateOf(false) }
    // A non-null value switches the body to the error state and hides the save footer.
    var loadError by remember { mutableStateOf<String?>(null) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    val scope = rememberCoroutineScope()

    // On success it replaces both available and selected, and converting the list to a set
    // collapses any duplicate names. On failure the previous lists are kept and only the error
    // message is set, falling back to a generic text when the exception has none.
    suspend fun load() {
        isLoading = true
        loadError = null
        try {
            val response = api.regions()
            available = response.available
            selected = response.selected.toSet()
        } catch (e: Exception) {
            loadError = e.message ?: "Errore di rete."
        }
        // Reached after either outcome, so the spinner never stays on after a handled failure.
        isLoading = false
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // Sends the current set as a list in the set's iteration order. isSaving drives the spinner on
    // the save button.
    fun save() {
        scope.launch {
            isSaving = true
            try {
                api.setRegions(regions = selected.toList())
                toast = BkToastData("Regioni aggiornate.", BkChipTone.Ok)
                // The 600 ms pause lets the success toast be seen before onBack leaves the screen.
                delay(600)
                onBack()
            } catch (e: Exception) {
                // On failure the screen stays open with the user's selection intact, so the user
                // can retry saving.
                toast = BkToastData(e.message ?: "Errore di rete.", BkChipTone.Danger)
            }
            isSaving = false
        }
    }

    Box(Modifier.fillMaxSize()) {
        NccPage(
            width = NccPageWidth.Reading,
            contentPadding = contentPadding,
            header = { NccPushHeader(title = "Regioni di operatività", onBack = onBack, backLabel = "Profilo") },
            footer = if (!isLoading && loadError == null && available.isNotEmpty()) {
                {
                    NccButton(
                        "Salva",
                        onClick = ::save,
                        style = NccButtonStyle.Navy,
                        icon = NccIcons.checkmark,
                        isLoading = isSaving,
                        testTag = "regions-save",
                    )
                }
            } else null,
        ) {
            item {
                when {
                    isLoading -> Box(
                        Modifier.fillMaxWidth().padding(top = 60.dp),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = BkColor.azure, strokeWidth = 2.dp) }

                    loadError != null -> NccErrorState(
                        title = "Impossibile caricare le regioni",
                        message = loadError!!,
                        onRetry = { load() },
                        modifier = Modifier.padding(top = 40.dp),
                    )

                    available.isEmpty() -> NccEmptyState(
                        icon = Icons.Outlined.Map,
                        title = "Nessuna regione disponibile",
                        message = "Le regioni compaiono man mano che vengono attivate le tratte.",
                        modifier = Modifier.padding(top = 40.dp),
                    )

                    else -> Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        NccNotice(
                            tone = NccNoticeTone.Info,
                            icon = Icons.Outlined.Info,
                            text = "Ricevi le richieste di transfer SENZA prezzo delle regioni che presidi. " +
                                "Lì proponi tu la tua quota.",
                        )
                        NccGroup {
                            // One row per available region, in the order the API returned. Each
                            // tick replaces selected with a new set, which triggers recomposition
                            // of the checked states.
                            available.forEach { region ->
                                item {
                                    NccCheckboxRow(
                                        title = region,
                                        checked = region in selected,
                                        onCheckedChange = { selected = toggleRegion(selected, region) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // Drawn after NccPage inside the Box so it sits on top. Its bottom offset is the page's
        // bottom padding plus 12 dp.
        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = contentPadding.calculateBottomPadding() + 12.dp),
        )
    }
}
