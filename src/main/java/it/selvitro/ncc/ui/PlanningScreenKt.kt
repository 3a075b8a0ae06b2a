package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.NccSeparator
import it.selvitro.ncc.design.NccText

// Planning screen: loads the day's planning and shows its header and timeline, an empty
// state when nothing could be loaded, a toast for notices and a dialog for later errors.
@Composable
fun PlanningScreen(api: NccApi, contentPadding: PaddingValues, onBack: () -> Unit) {
    StatusBarIcons(dark = false)
    val scope = rememberCoroutineScope()
    // Remembered so recomposition keeps the same store and its state; its work runs in the
    // composition's scope, which is cancelled when the screen leaves composition.
    val store = remember { PlanningStore(api, scope) }
    // The Unit key makes this run once on entry, not on every recomposition.
    LaunchedEffect(Unit) { store.load() }

    val lc = nccLayout()
    Box(
        modifier = Modifier.fillMaxSize().background(BkColor.screen),
    ) {
        // Only the top inset is applied here; each body branch handles the bottom inset itself,
        // and the grid receives it as an argument.
        Column(
            modifier = Modifier.fillMaxSize().padding(top = contentPadding.calculateTopPadding()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PlanningHeader(store, onBack)
            NccSeparator()

            val day = store.day
            // Weight gives the body all height left below the header and separator.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // The spinner shows only while no day is loaded, so a reload with a day
                    // already on screen keeps the timeline visible instead of blanking it.
                    store.loading && day == null ->
                        Box(
                            Modifier.fillMaxSize().padding(bottom = contentPadding.calculateBottomPadding()),
                            contentAlignment = Alignment.Center,
                        ) { CircularProgressIndicator(color = BkColor.azure) }
                    day != null ->
                        PlanningTimelineGrid(
                            store,
                            day,
                            lc,
                            contentPadding.calculateBottomPadding(),
                            Modifier.fillMaxSize(),
                        )
                    else ->
                        Box(
                            Modifier.fillMaxSize().padding(bottom = contentPadding.calculateBottomPadding()),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Reached once loading ends with no day; the message may be null.
                            NccEmptyState(NccIcons.calendar, "Impossibile caricare il planning", message = store.error)
                        }
                }
            }
        }

        // Null data when there is no notice; dismissing clears it.
        BkToast(
            data = store.notice?.let { BkToastData(it, BkChipTone.Amber) },
            onDismiss = { store.notice = null },
            modifier = Modifier.align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding() + 18.dp),
        )
    }

    // Errors while no day is loaded are shown by the empty state instead of this dialog.
    store.error.takeIf { store.day != null }?.let { msg ->
        AlertDialog(
            onDismissRequest = { store.error = null },
            confirmButton = { TextButton(onClick = { store.error = null }) { NccText("OK") } },
            title = { NccText("Errore") },
            text = { NccText(msg) },
        )
    }
}
