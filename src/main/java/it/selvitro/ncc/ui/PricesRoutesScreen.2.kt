package it.selvitro.ncc.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.AgentProposal
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.RouteRow
import it.selvitro.ncc.data.RoutesResponse
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle
import kotlinx.coroutines.launch

/**
 * searchToken lets the caller push initialSearch again into a screen that is already open.
 */
@Composable
fun PricesRoutesScreen(
    api: NccApi,
    onBack: () -> Unit,
    onOpenBatch: () -> Unit = {},
    initialSearch: String = "",
    searchToken: Int = 0,
    contentPadding: PaddingValues = PaddingValues(),
    isOnTop: Boolean = true,
) {
    StatusBarIcons(false)

    // ── stato ────────────────────────────────────────────────────────────────
    val pairsState = remember { mutableStateOf<List<RouteRow>?>(null) }
    val pairs by pairsState
    val catalogState = remember { mutableStateOf<RoutesResponse?>(null) }
    val catalog by catalogState
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val sheetModeState = remember { mutableStateOf<PricingSheetMode?>(null) }
    var sheetMode by sheetModeState
    val selected = remember { mutableStateOf(setOf<String>()) }
    val toastState = remember { mutableStateOf<BkToastData?>(null) }
    var toast by toastState
    // Search text, the expanded sets and didRestoreRegion survive recreation. The list, selection,
    // toast, proposals and open sheet start over.
    val searchTextState = rememberSaveable { mutableStateOf(initialSearch) }
    var searchText by searchTextState
    val expandedGroups = rememberSaveable { mutableStateOf(setOf<String>()) }
    val expandedRegions = rememberSaveable { mutableStateOf(setOf<String>()) }
    val didRestoreRegion = rememberSaveable { mutableStateOf(false) }
    val ctx = LocalContext.current
    // The "ncc_pricing" file name keys the cached data handed to every load, and renaming it drops
    // what was stored earlier.
    val cachePrefs = ctx.getSharedPreferences("ncc_pricing", Context.MODE_PRIVATE)
    // Ogni nuovo searchToken applica initialSearch una sola volta al campo di ricerca.
    var appliedSearchToken by remember { mutableStateOf(searchToken) }
    LaunchedEffect(searchToken) {
        // The first run always sees equal tokens, since appliedSearchToken starts at searchToken.
        // The starting text already comes from rememberSaveable above, and an empty initialSearch
        // keeps whatever the user typed.
        if (searchToken != appliedSearchToken) {
            appliedSearchToken = searchToken
            if (initialSearch.isNotEmpty()) searchText = initialSearch
        }
    }
    val proposals = remember { mutableStateOf<List<AgentProposal>?>(null) }
    val confirmingProposal = remember { mutableStateOf<String?>(null) }
    val pendingProposalState = remember { mutableStateOf<AgentProposal?>(null) }
    var pendingProposal by pendingProposalState
    val scope = rememberCoroutineScope()

    // Primo caricamento: proposte in parallelo, poi le tratte (spinner solo se non ci sono dati).
    LaunchedEffect(Unit) {
        launch { loadProposals(api, proposals) }
        // The last argument asks for the spinner only when no list is shown yet. pairsState is
        // created in this same composition, so it is still null here.
        load(cachePrefs, isLoading, api, pairsState, catalogState, errorMessage, didRestoreRegion, expandedRegions, pairs == null)
    }

    // Ricarica senza spinner solo quando la schermata torna in primo piano.
    var wasOnTop by remember { mutableStateOf(isOnTop) }
    LaunchedEffect(isOnTop) {
        // wasOnTop starts equal to isOnTop, so the first run never reloads and does not duplicate
        // the initial load. A null list means that load has not finished, so it is skipped too.
        if (isOnTop && !wasOnTop && pairs != null) {
            load(cachePrefs, isLoading, api, pairsState, catalogState, errorMessage, didRestoreRegion, expandedRegions, false)
        }
        // Updated after the check so the next change is compared with the previous value.
        wasOnTop = isOnTop
    }

    // ── render ───────────────────────────────────────────────────────────────
    val list = pairs
    Box(Modifier.fillMaxSize()) {
        // Refresh is offered only once a list exists, and it reloads without the spinner.
        NccPage(
            onRefresh = if (list != null) {
                { load(cachePrefs, isLoading, api, pairsState, catalogState, errorMessage, didRestoreRegion, expandedRegions, false) }
            } else {
                null
            },
            contentPadding = contentPadding,
            header = { NccPushHeader("Prezzi e tratte", onBack, label = "Listino") },
        ) {
            item("content") {
                PricesRoutesList(
                    list, searchTextState, expandedGroups, expandedRegions, cachePrefs, scope, api,
                    didRestoreRegion, onOpenBatch, proposals, confirmingProposal, catalogState, selected,
                    sheetModeState, isLoading, pairsState, errorMessage, toastState, pendingProposalState,
                )
            }
        }
        // toast in fondo, sopra il padding del contenitore
        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding() + 18.dp),
        )
    }
    // The dialog stays while a proposal is pending. Dismiss and cancel clear it, and confirming is
    // handled by confirmProposal.
    pendingProposal?.let { proposal ->
        AlertDialog(
            onDismissRequest = { pendingProposal = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmProposal(
                        proposal, pendingProposalState, scope, api, confirmingProposal, proposals, toastState,
                        cachePrefs, isLoading, pairsState, catalogState, errorMessage, didRestoreRegion, expandedRegions,
                    )
                }) { Text("Conferma") }
            },
            dismissButton = { TextButton(onClick = { pendingProposal = null }) { Text("Annulla") } },
            title = { Text("Conferma prezzo") },
            text = {
                NccText(
                    "${proposal.fromName} → ${proposal.toName} a ${proposal.priceTotal.proposalEuro()}. " +
                        "Confermando, questo prezzo diventa quello che vede il cliente sul sito.",
                    style = nccTextStyle(15f, color = BkColor.muted),
                )
            },
            containerColor = BkColor.card,
        )
    }
    // Editor prezzo della tratta.
    sheetMode?.let { mode ->
        PricingFormSheet(mode, catalog, { sheetMode = null }) { body ->
            submit(
                api, sheetModeState, cachePrefs, isLoading, pairsState, catalogState, errorMessage,
                didRestoreRegion, expandedRegions, toastState, body,
            )
        }
    }
}
