/*
 * Shows a board of rides that can be taken over, loaded from NccApi when the screen first
 * composes. The board, loading flag, error text, tab, claimed ids, toast and card awaiting
 * confirmation are held in MutableStates inside MarketScreen and handed to the helper functions,
 * which read and write them directly. Tapping a card stores it in confirmCard, and that opens a
 * dialog. Confirming closes the dialog, calls claimMarket in the screen's coroutine scope, then
 * shows a toast and reloads the board without setting the loading flag.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmpty
import it.selvitro.core.design.BkTab
import it.selvitro.core.design.BkTabStrip
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.MarketBoard
import it.selvitro.ncc.data.MarketListingCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns the fallback text, or a dash, when there is no timestamp; otherwise it formats the
 * device-zone time as weekday, unpadded day/month and padded time, e.g. a Tuesday 5 March at 9:07
 * gives "Mar 5/3 09:07".
 */
fun marketPickup(millis: Long?, fallback: String?): String {
    if (millis == null) {
        return fallback ?: "—"
    }
    val c = Calendar.getInstance().apply { timeInMillis = millis }
    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the array starts at Sunday and is
    // indexed with value minus one.
    val weekdays = arrayOf("Dom", "Lun", "Mar", "Mer", "Gio", "Ven", "Sab")
    val hh = c.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')
    val mi = c.get(Calendar.MINUTE).toString().padStart(2, '0')
    // Calendar months are zero-based, so March (2) is printed as 3.
    return weekdays[c.get(Calendar.DAY_OF_WEEK) - 1] +
        " " + c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + " " + hh + ":" + mi
}

fun marketEur(value: Double): String {
    // A value within 0.005 of its truncated whole part prints without decimals (12.003 gives "12
    // €"); others use two decimals in the default locale (12.5 gives "12.50 €").
    return if (abs(value - value.toLong()) < 0.005) {
        "${value.toLong()} €"
    } else {
        String.format("%.2f €", value)
    }
}

/**
 * Replaces any toast already showing.
 */
private fun marketToast(toast: MutableState<BkToastData?>, message: String, error: Boolean = false) {
    toast.value = BkToastData(message, error)
}

/**
 * A failed load leaves the previous board in place and only sets the error text; the loading flag
 * is cleared after either outcome, and is raised only for the first load.
 */
private suspend fun loadMarket(
    api: NccApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    board: MutableState<MarketBoard?>,
    first: Boolean,
) {
    if (first) {
        loading.value = true
    }
    error.value = null
    runCatching { withContext(Dispatchers.IO) { api.getMarket() } }
        .onSuccess { board.value = it }
        .onFailure { error.value = "Impossibile caricare la bacheca" }
    loading.value = false
}

@Composable
fun MarketScreen(api: NccApi, onBack: () -> Unit, contentPadding: PaddingValues = PaddingValues()) {
    StatusBarIcons(false)
    // These states use remember, so they reset if the composable is recreated.
    val data = remember { mutableStateOf<MarketBoard?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Only the tab choice is saved across recreation.
    val tab = rememberSaveable { mutableStateOf(MarketTab.Board) }
    // Holds the uuids claimed during this screen's life; cards in it are drawn as selected on the
    // Board view.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    val confirmCard = remember { mutableStateOf<MarketListingCard?>(null) }
    val scope = rememberCoroutineScope()

    // With Unit as key this runs once when the screen enters composition, and it is the only call
    // that raises the loading flag.
    LaunchedEffect(Unit) {
        loadMarket(api, isLoading, errorMessage, data, true)
    }

    val board = data.value
    Box(Modifier.fillMaxSize()) {
        NccPage(
            // Pull-to-refresh only once the board has been loaded.
            onRefresh = if (board != null) {
                { loadMarket(api, isLoading, errorMessage, data, false) }
            } else {
                null
            },
            contentPadding = contentPadding,
            header = { NccPushHeader("Market", onBack, backLabel = "Gestione") },
        ) {
            item("content") {
                // The whole list is rendered as one lazy item keyed "content".
                marketListContent(board, api, tab, scope, selected, confirmCard, toast, isLoading, errorMessage, data)
            }
        }
        // The toast sits above the bottom inset, 18dp higher; its dismiss callback clears the
        // state.
        BkToast(
            toast.value,
            { toast.value = null },
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding() + 18.dp)
        )
    }

    // The dialog is shown whenever a card is pending; dismissing it or pressing Annulla clears the
    // pending card.
    confirmCard.value?.let { card ->
        AlertDialog(
            onDismissRequest = { confirmCard.value = null },
            confirmButton = {
                TextButton(onClick = {
                    marketCardActions(card, confirmCard, api, scope, selected, toast, isLoading, errorMessage, data)
                }) {
                    // The confirm label quotes the card's net amount, formatted by marketEur.
                    NccText(
                        "Prendo io, a " + marketEur(card.compensoNet),
                        style = nccTextStyle(15f, FontWeight.SemiBold, BkColor.azure)
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmCard.value = null }) {
                    NccText("Annulla")
                }
            },
            title = { NccText("Prendi la corsa?") },
            text = {
                NccText(
                    "${card.routeFrom} → ${card.routeTo} · ${marketPickup(card.pickupDate, card.pickupAt)}\n" +
                        (if (card.sourceType == "external") {
                            "Da questo momento il servizio è tuo: incassi " + marketEur(card.compensoNet) + " a bordo dal cliente."
                        } else {
                            "Da questo momento il servizio è tuo: stesso prezzo, stesso orario."
                        }),
                    style = nccTextStyle(15f, color = BkColor.muted)
                )
            },
            containerColor = BkColor.card,
        )
    }
}

/**
 * Clears the pending card first so the dialog closes before the network call. The claim runs in
 * the screen's scope, and the board reload after a success runs inside that same coroutine.
 */
private fun marketCardActions(
    card: MarketListingCard,
    cardState: MutableState<MarketListingCard?>,
    api: NccApi,
    scope: CoroutineScope,
    selected: MutableState<Set<String>>,
    toast: MutableState<BkToastData?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    boardState: MutableState<MarketBoard?>,
) {
    cardState.value = null
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { api.claimMarket(card.uuid) } }
            .onSuccess {
                // Adding through a set union keeps repeated claims of the same uuid from producing
                // duplicates.
                selected.value = selected.value + setOf(card.uuid)
                marketToast(
                    toast,
                    if (card.sourceType == "external") "Corsa da cliente aggiunta al calendario"
                    else "Aggiunta al calendario"
                )
                loadMarket(api, loading, error, boardState, false)
            }
            .onFailure {
                // An error whose message is exactly "reservation_conflict" gets the overlap text;
                // every other failure reports the ride as no longer available.
                marketToast(
                    toast,
                    if (it.message == "reservation_conflict") "Coincide con un orario già scelto, seleziona un'altra corsa" else "Corsa non più disponibile",
                    true
                )
            }
    }
}

/**
 * Renders the count title, the tab strip and the rows, and wires card taps to the dialog or to an
 * error toast.
 */
@Composable
private fun marketListContent(
    board: MarketBoard?,
    api: NccApi,
    tab: MutableState<MarketTab>,
    scope: CoroutineScope,
    selected: MutableState<Set<String>>,
    card: MutableState<MarketListingCard?>,
    toast: MutableState<BkToastData?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    boardState: MutableState<MarketBoard?>,
) {
    // 1) TITOLO

    if (board != null && board.window > 0) {
        val window = board.window
        NccText("$window corse candidabili", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, nccTextStyle(14f, null, BkColor.rentSoft, false, 0f))
    }
    // Board is available only when the board marks the user as candidate; a null board counts as
    // Mine.
    val availableTab = if (board != null && board.candidate) MarketTab.Board else MarketTab.Mine
    // The strip appears only for candidates who also have rides of their own.
    val showTabs = board != null && board.candidate && board.mine.isNotEmpty()
    // 2) SELETTOR MIO / NEGOZIO — sotto al titolo

    if (showTabs && board != null) {
        val mineCount = board.mine.size
        BkTabStrip(
            entries = listOf(MarketTab.Mine, MarketTab.Board).map {
                BkTab(if (it == MarketTab.Mine) "Mio ($mineCount)" else "Negozio", null)
            },
            activeKey = tab.value.name,
            onSelect = { k -> tab.value = if (k == availableTab.name) availableTab else MarketTab.Mine },
            equalWidth = false,
            modifier = Modifier.padding(bottom = 14.dp)
        )
    }
    // 3) LISTINO
    val rows = if (tab.value == MarketTab.Board && availableTab == MarketTab.Board) {
        board?.items.orEmpty()
    } else {
        board?.mine.orEmpty() + listOfNotNull(board?.reserve)
    }
    // The empty state waits until loading ends without an error.
    if (!loading.value && error.value == null && rows.isEmpty()) {
        BkEmpty("La tua agenda non ha corse da candidare", "Le corse nel tuo calendario appariranno qui, pronte da candidare", false)
    }
    rows.forEach { v ->
        val canHas = tab.value == MarketTab.Board && availableTab == MarketTab.Board

        // Never true for external cards; otherwise true while loading or when the card has more
        // than one route.
        val conflict = (loading.value || v.routeCount > 1) && v.sourceType != "external"
        // Selection is highlighted only on the Board view.
        val isSel = canHas && selected.value.contains(v.uuid)
        MarketVoyageCard(v, isSel, {
            // Branch order matters. On the Board tab a tap opens the confirmation dialog, and off
            // that tab only a conflict can open it.
            when {
                canHas -> {
                    card.value = v
                }
                // Off the Board view, taps on non-conflict cards only show an error toast.
                conflict -> card.value = v
                else -> marketToast(toast, "Corsa non più disponibile", true)
            }
        }, Modifier.padding(bottom = 12.dp, start = 0.dp, end = 0.dp, top = 0.dp))
    }
}
