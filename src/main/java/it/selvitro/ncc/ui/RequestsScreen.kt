/*
 * Drives the open-requests tab. requestsScreenLoad fetches the dispatch board into a RequestsCache
 * that uses generations to drop stale answers, and RequestsScreen renders the board as package
 * cards plus the user's own candidacies. A load starts when the screen enters, runs again for
 * every later NccDataRefresh token, and pull or retry force one. Quick propose opens
 * ProposeVehicleSheet and decline asks for confirmation. Both go through act, which shows a toast
 * and, on success, bumps the refresh token so the collector reloads the board. The cache comes
 * from the caller, so a board fetched earlier shows at once.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.CandidacyRow
import it.selvitro.ncc.data.DispatchGrouping
import it.selvitro.ncc.data.DispatchPackage
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.NccApiException
import it.selvitro.ncc.data.NccDataRefresh
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccRootHeader
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccSmallButton
import it.selvitro.ncc.design.NccSmallButtonStyle
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Loads the dispatch board into [cache] and reports the open count. The cached page stays on
 * screen while the fetch runs (the skeleton shows only before the first page); a failure is shown
 * when forced or when nothing is cached, otherwise the cached page stays as it is.
 */
suspend fun requestsScreenLoad(
    cache: RequestsCache,
    api: NccApi,
    onOpenCountChanged: (Int) -> Unit,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    forceRefresh: Boolean,
) {
    // The cached open count is reported before the network call, so the caller's badge is right
    // even while the fetch is pending.
    cache.response?.let { onOpenCountChanged(it.open.size) }
    // The spinner follows cache.needsSkeleton, so a fetch over an already cached page runs without
    // one.
    isLoading.value = cache.needsSkeleton
    // Every load takes a generation. A load begun later makes this one stale, and a stale load
    // then neither stores its result, sets an error nor clears isLoading.
    val generation = cache.begin()
    try {
        val response = api.dispatch()
        // store returns false for a stale generation, so only the newest response clears the error
        // and updates the count.
        if (cache.store(generation, response)) {
            errorMessage.value = null
            onOpenCountChanged(response.open.size)
        }
    } catch (e: NccApiException) {
        // Only NccApiException is caught here. The error is set only for the current load, and
        // only when forced or when nothing is cached; a background failure over a cached page
        // leaves both the page and any earlier message as they are.
        if (cache.isCurrent(generation) && (forceRefresh || cache.needsSkeleton)) errorMessage.value = e.message
    }
    // Only the current load clears the spinner, so an older load that ends first cannot hide the
    // spinner of a newer one.
    if (cache.isCurrent(generation)) isLoading.value = false
}

/**
 * Tab "Richieste": le richieste aperte (pacchetti come li raggruppa [DispatchGrouping]) e le
 * proprie candidature. Tap → dettaglio; candidatura rapida al netto di listino e "Non disponibile".
 */
@Composable
fun RequestsScreen(
    api: NccApi,
    onShowDetail: (DispatchPackage) -> Unit,
    onUpdated: (Int) -> Unit,
    rows: RequestsCache,
    padding: PaddingValues,
) {
    StatusBarIcons(dark = false)
    // Seeded from the cache, so a screen that already has a board starts without the loading flag.
    val isLoading = remember { mutableStateOf(rows.needsSkeleton) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Non-null while the propose sheet is open for that package.
    var proposing by remember { mutableStateOf<DispatchPackage?>(null) }
    // Non-null while the decline confirmation is open for that package.
    var declining by remember { mutableStateOf<DispatchPackage?>(null) }
    // Id of the one package whose action is running; its card shows loading on propose and
    // disables decline.
    var busyId by remember { mutableStateOf<String?>(null) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    val scope = rememberCoroutineScope()

    // Both effects are keyed on rows, so a different cache object restarts the first load and the
    // refresh collection.
    LaunchedEffect(rows) { requestsScreenStartLoad(rows, api, onUpdated, isLoading, errorMessage) }
    // Ogni modifica fatta altrove (candidatura dal dettaglio, push) ricarica la bacheca.
    LaunchedEffect(rows) {
        // drop(1) skips the first value the token emits on collection and leaves the initial load
        // to the effect above; every later value reloads through the collector.
        NccDataRefresh.token.drop(1).collect(RequestsScreenOpenCountCollector(rows, api, onUpdated, isLoading, errorMessage))
    }

    // Success bumps the shared refresh signal, which reloads this board through the collector.
    fun act(pkg: DispatchPackage, op: suspend () -> DispatchOutcome) {
        // Set before launching, so the card shows its busy state in the same frame. Only one id is
        // held, so a second action started meanwhile takes over the marker.
        busyId = pkg.id
        scope.launch {
            val outcome = op()
            busyId = null
            // Any outcome that is not Success is shown as a red toast with its message, and only
            // Success triggers the refresh.
            toast = BkToastData(outcome.message, if (outcome is DispatchOutcome.Success) BkChipTone.Ok else BkChipTone.Danger)
            if (outcome is DispatchOutcome.Success) NccDataRefresh.bump()
        }
    }

    val response = rows.response
    // Board and candidacies are rebuilt from the cached response on each composition; with no
    // response both are empty lists.
    val board = response?.let { DispatchGrouping.board(it.open, it.packages) }.orEmpty()
    val mine = response?.let { DispatchGrouping.candidacies(it.mine) }.orEmpty()
    Box(Modifier.fillMaxSize()) {
        NccPage(
            contentPadding = padding,
            onRefresh = { requestsScreenForceLoad(rows, api, onUpdated, isLoading, errorMessage) },
            header = { NccRootHeader(title = "Richieste") },
        ) {
            when {
                // The error view replaces the list only when nothing is cached. With a cached
                // response, an error message is kept but the board still renders.
                response == null && errorMessage.value != null -> item(key = "error") {
                    NccErrorState(
                        title = "Impossibile caricare le richieste",
                        message = errorMessage.value,
                        onRetry = { requestsScreenForceLoad(rows, api, onUpdated, isLoading, errorMessage) },
                        modifier = Modifier.padding(top = 24.dp),
                    )
                }
                // Before the first response, and with no error, three faded placeholder cards
                // stand in for the board.
                response == null -> item(key = "loading") {
                    Column(Modifier.alpha(0.4f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        repeat(3) { NccCard { NccText("…", style = nccFont(NccFont.Style.CardTitle, BkColor.muted)) } }
                    }
                }
                else -> {
                    // The empty state and the items share this branch; with an empty board the
                    // items call below adds nothing.
                    if (board.isEmpty()) {
                        item(key = "empty") {
                            NccEmptyState(
                                icon = Icons.Filled.Inbox,
                                title = "Nessuna richiesta aperta",
                                message = "Le nuove richieste della tua zona arrivano qui.",
                            )
                        }
                    }
                    // Package ids are the lazy keys, so they must be unique on the board.
                    items(board, key = { it.id }) { pkg ->
                        RequestCard(
                            pkg = pkg,
                            isBusy = busyId == pkg.id,
                            onOpen = { onShowDetail(pkg) },
                            onPropose = { proposing = pkg },
                            onDecline = { declining = pkg },
                        )
                    }
                    // All candidacies go into one lazy item rendered as a group, and the section
                    // is left out when there are none.
                    if (mine.isNotEmpty()) {
                        item(key = "mine") {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                NccSectionTitle("Le tue candidature")
                                NccGroup { mine.forEach { row -> item { CandidacyRowView(row) } } }
                            }
                        }
                    }
                }
            }
        }
        // The toast sits above the bottom padding given by the caller plus 18dp; dismissing it
        // sets it back to null.
        BkToast(toast, { toast = null }, Modifier.align(Alignment.BottomCenter).padding(bottom = padding.calculateBottomPadding() + 18.dp))
    }

    // Confirming closes the sheet before the call starts, then proposes the package with the
    // chosen vehicle through act.
    proposing?.let { pkg ->
        ProposeVehicleSheet(
            api = api,
            pkg = pkg,
            onClose = { proposing = null },
            onConfirm = { vehicle ->
                proposing = null
                act(pkg) { requestsScreenPropose(api, pkg, null, vehicle) }
            },
        )
    }
    // The dialog title comes from declineConfirmTitle; confirming closes it and declines through
    // act, so the card shows busy until the call returns.
    declining?.let { pkg ->
        DispatchConfirmDialog(
            title = declineConfirmTitle(pkg),
            confirmLabel = "Non disponibile",
            destructive = true,
            onConfirm = {
                declining = null
                act(pkg) { requestsScreenDecline(api, pkg) }
            },
            onDismiss = { declining = null },
        )
    }
}

/**
 * Card for one package: the title with a price or "Da quotare", a compact label for packages and
 * tours, a pickup, vehicle and pax line, a countdown while the answer window is open, and the two
 * actions. Tapping anywhere else on the card opens the detail.
 */
@Composable
private fun RequestCard(
    pkg: DispatchPackage,
    isBusy: Boolean,
    onOpen: () -> Unit,
    onPropose: () -> Unit,
    onDecline: () -> Unit,
) {
    val nlc = nccLayout()
    NccCard(Modifier.fillMaxWidth().testTag("request-${pkg.id}").clickable(onClick = onOpen)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                NccText(pkg.title, Modifier.weight(1f), style = nccFont(NccFont.Style.CardTitle, BkColor.ink))
                // Packages that need a quote show no price; the others show the driver net from
                // DispatchFormat.currency, one point larger than body text and in bold.
                NccText(
                    if (pkg.isQuoteRequired) "Da quotare" else DispatchFormat.currency(pkg.driverNet),
                    style = nccTextStyle(NccFont.size(NccFont.Style.Body, nlc) + 1, FontWeight.Bold, BkColor.ink),
                )
            }
            if (pkg.isPackage || pkg.lead.isTour) NccText(pkg.compactLabel, style = nccFont(NccFont.Style.Meta, BkColor.muted))
            NccText(
                "${DispatchFormat.pickupLabel(pkg.lead.pickupAtValue)} · ${DispatchFormat.vehicleLabel(pkg.lead.vehicleType)} · ${pkg.lead.pax} pax",
                style = nccFont(NccFont.Style.Meta, BkColor.muted),
            )
            // The remaining time is sampled at composition, so the pill only moves when the card
            // recomposes. Zero or less shows a red "Scaduta". Example: a window ending 90000 ms
            // from now passes 90000 to DispatchFormat.countdown and gets an amber pill.
            pkg.windowEndsAtValue?.let { end ->
                val left = end - System.currentTimeMillis()
                NccPill(
                    if (left > 0) "${DispatchFormat.countdown(left)} per rispondere" else "Scaduta",
                    if (left > 0) BkChipTone.Amber else BkChipTone.Danger,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // For quote-required packages the main button opens the detail instead of the
                // propose sheet. Both forms are gated by canQuote, and decline is disabled while
                // this package's action runs.
                if (pkg.isQuoteRequired) {
                    NccSmallButton("Quota", onOpen, NccSmallButtonStyle.Azure, Modifier.weight(1f), enabled = pkg.canQuote)
                } else {
                    NccSmallButton("Mi propongo", onPropose, NccSmallButtonStyle.Azure, Modifier.weight(1f), isLoading = isBusy, enabled = pkg.canQuote)
                }
                NccSmallButton("Non disponibile", onDecline, NccSmallButtonStyle.DestructiveOutline, Modifier.weight(1f), enabled = !isBusy)
            }
        }
    }
}

/** Etichetta e tono dello stato di una candidatura. */
private fun candidacyStatus(status: String): Pair<String, BkChipTone> = when (status) {
    "paid" -> "Aggiudicata" to BkChipTone.Ok
    "sent", "active" -> "In gara" to BkChipTone.Azure
    "superseded" -> "Superata" to BkChipTone.Muted
    "withdrawn" -> "Ritirata" to BkChipTone.Muted
    else -> status to BkChipTone.Neutral
}

@Composable
private fun CandidacyRowView(row: CandidacyRow) {
    // Unknown statuses show their raw text in a neutral pill.
    val (label, tone) = candidacyStatus(row.status)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            NccText(row.title, style = nccFont(NccFont.Style.RowTitle, BkColor.ink))
            // The pickup part is dropped when the candidacy has no lead job, leaving only the net
            // offer.
            NccText(
                listOfNotNull(row.leadJob?.let { DispatchFormat.pickupLabel(it.pickupAtValue) }, "netto ${DispatchFormat.currency(row.offerNet)}").joinToString(" · "),
                style = nccFont(NccFont.Style.Meta, BkColor.muted),
            )
        }
        NccPill(label, tone)
    }
}
