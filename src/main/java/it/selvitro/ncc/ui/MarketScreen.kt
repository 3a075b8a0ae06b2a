/*
 * Shows the ride market: a board of listings others are giving up and the user's own listings with
 * the proposals they have received. MarketScreen keeps every piece of state in remembered holders
 * and loads the board once; marketScreenBody shows a spinner, an error or the tab chips and
 * MarketContent, depending on those holders. Each user action goes through runAction, which marks
 * an id busy, runs the API call in the screen's coroutine scope, shows a toast and reloads the
 * board without a spinner. Taking a board listing first sets the selected holder, which opens a
 * confirmation dialog, and only its confirm button calls the API.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.DirectionsCar as FilledDirectionsCar
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Luggage
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.MarketBoard
import it.selvitro.ncc.data.MarketListingCard
import it.selvitro.ncc.data.MarketProposalCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.NccDataRefresh
import it.selvitro.ncc.design.NccAvatar
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccCardTint
import it.selvitro.ncc.design.NccChildSeatPill
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccEdgeToEdgeScroll
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccFilterChip
import it.selvitro.ncc.design.NccFlowRow
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccPills
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccRadius
import it.selvitro.ncc.design.NccResponsiveCard
import it.selvitro.ncc.design.NccSmallButton
import it.selvitro.ncc.design.NccSmallButtonStyle
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.localNccCardIsHorizontal
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch


// Market screen helpers: formatting of prices, dates and labels, and the list
// of facts shown for a listing.

private val MARKET_ROME: ZoneId = ZoneId.of("Europe/Rome")

/**
 * Formatting an Instant needs a zone, and withZone supplies Rome, so an epoch millisecond is shown
 * as Rome wall-clock time whatever the device zone is.
 */
private val MARKET_PICKUP_FMT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEE d MMM · HH:mm", Locale.ITALIAN).withZone(MARKET_ROME)

/**
 * A whole amount drops its decimals and any other amount keeps two, with Locale.US forcing a dot:
 * 45.0 gives "€45" and 45.5 gives "€45.50".
 */
fun marketEur(value: Double): String =
    if (value % 1.0 == 0.0) "€${value.toInt()}" else "€${"%.2f".format(Locale.US, value)}"

/**
 * The Board chip counts every listing, but the Mine chip counts only listings whose status is
 * exactly "open": three own listings with one open give "Le mie cessioni (1)". A count of zero
 * gives the bare title.
 */
fun marketTabTitle(tab: MarketTab, board: MarketBoard): String = when (tab) {
    MarketTab.Board ->
        if (board.board.isEmpty()) "Bacheca" else "Bacheca (${board.board.size})"
    MarketTab.Mine -> {
        val open = board.mine.count { it.status == "open" }
        if (open == 0) "Le mie cessioni" else "Le mie cessioni ($open)"
    }
}

/**
 * Minutes come from integer division, which truncates, so 59 seconds left counts as 0 and reads as
 * a closed window. A null expiry returns "", which MarketListingBlock and MarketAmountColumn treat
 * as nothing to show.
 */
fun marketResiduo(expiresAtMillis: Long?, nowMillis: Long): String {
    if (expiresAtMillis == null) return ""
    val mins = ((expiresAtMillis - nowMillis) / 60_000L).toInt()
    return when {
        mins <= 0 -> "Finestra chiusa: la corsa resta tua"
        mins < 60 -> "Ancora $mins min per trovare chi copre"
        else -> {
            // For example, 125 minutes gives h=2 and m=5, so "2h 5m"; 120 minutes gives m=0 and
            // the shorter "2h" text.
            val h = mins / 60
            val m = mins % 60
            if (m == 0) "Ancora ${h}h per trovare chi copre"
            else "Ancora ${h}h ${m}m per trovare chi copre"
        }
    }
}

/**
 * The fallback is the server's pickup text, used as is when no epoch time is given.
 */
fun marketPickup(millis: Long?, fallback: String): String =
    if (millis == null) fallback
    else MARKET_PICKUP_FMT.format(Instant.ofEpochMilli(millis))

/**
 * Keeps the order of proposalsReceived and may return an empty list, in which case MineCard draws
 * no proposal rows.
 */
fun receivedProposals(board: MarketBoard, listingId: String): List<MarketProposalCard> =
    board.proposalsReceived.filter { it.listingId == listingId }

/**
 * Any type other than "swap" counts as a take-over, both here and in receivedTypeChipText.
 */
fun acceptSuccessMessage(type: String): String =
    if (type == "swap") "Scambio completato." else "Corsa ceduta al collega."

fun receivedTypeChipText(type: String): String =
    if (type == "swap") "SCAMBIO" else "PRESA IN CARICO"

/**
 * The pickup time is always the first fact. The optional facts follow in a fixed order, and each
 * is skipped when its field is null; luggage is also skipped when empty. The amount fact is added
 * only on request: MineCard asks for it, and BoardCard leaves it out because it shows the amount
 * separately.
 */
fun marketFacts(listing: MarketListingCard, amount: Boolean = false): List<MarketFact> = buildList {
    add(MarketFact(MarketFactKind.When, marketPickup(listing.pickupDate, listing.pickupAt)))
    listing.pax?.let { add(MarketFact(MarketFactKind.Pax, "$it pax")) }
    listing.vehicleType?.let { add(MarketFact(MarketFactKind.Vehicle, it)) }
    listing.luggage?.takeIf { it.isNotEmpty() }?.let {
        add(MarketFact(MarketFactKind.Luggage, "bagagli: $it"))
    }
    listing.posterName?.let { add(MarketFact(MarketFactKind.Poster, "di $it")) }
    if (amount) add(MarketFact(MarketFactKind.Amount, marketEur(listing.compensoNet)))
}

/**
 * Picks one of three states. With no board it shows a spinner while loading and the error state
 * otherwise; with a board it shows the tab chips and the list. The holders themselves are passed,
 * not their values, so remembered callbacks read the current state when they run rather than the
 * value from their first composition.
 */
@Composable
private fun LazyItemScope.marketScreenBody(
  board: MarketBoard?,
  api: NccApi,
  tab: MutableState<MarketTab>,
  scope: CoroutineScope,
  busyIds: MutableState<Set<String>>,
  selectedListing: MutableState<MarketListingCard?>,
  toast: MutableState<BkToastData?>,
  loadBusy: MutableState<Boolean>,
  loadError: MutableState<String?>,
  loadedBoard: MutableState<MarketBoard?>,
) {
  if (board == null) {
    if (loadingValue(loadBusy)) {
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 80.dp),
        contentAlignment = Alignment.Center,
      ) {
        CircularProgressIndicator(
          modifier = Modifier.size(28.dp),
          color = BkColor.azure,
          strokeWidth = 2.dp,
        )
      }
    } else {
      // Retry reloads with showLoading set, so the spinner replaces the error until the call ends.
      // The lambda is remembered per api instance.
      NccErrorState(
        title = "Impossibile caricare il market",
        message = errorMessageValue(loadError),
        onRetry = remember(api) { { loadMarket(api, loadBusy, loadError, loadedBoard, showLoading = true) } },
        modifier = Modifier.padding(top = 40.dp),
      )
    }
    // Stopping here keeps the chips and lists from ever seeing a null board.
    return
  }

  Column(
    verticalArrangement = Arrangement.spacedBy(nccLayout().pick(16.dp, 18.dp, 20.dp)),
  ) {
    NccEdgeToEdgeScroll {
      // One chip per MarketTab entry. Keying each item by the entry name keeps chip identity
      // stable while the counts in the titles change.
      MarketTab.entries.forEach { itemTab ->
        item(key = itemTab.name) {
          val title = marketTabTitle(itemTab, board)
          val selected = tabValue(tab) == itemTab
          // Keyed on the holder and the tab ordinal, so each chip keeps the same click lambda
          // across recompositions.
          val onTabSelected = remember(tab, itemTab.ordinal) { { setTabState(tab, itemTab) } }
          NccFilterChip(
            label = title,
            selected = selected,
            onClick = onTabSelected,
          )
        }
      }
    }

    // onTake makes no API call; it only fills the selected holder, which opens the confirmation
    // dialog in MarketScreen. Of the three actions here, only accepting a proposal passes bump, so
    // only that one calls NccDataRefresh.bump(). Cancel and reject only toast and reload.
    MarketContent(
      tab = tabValue(tab),
      board = board,
      busyIds = busyIdsValue(busyIds),
      onTake = remember { { card -> setSelectedCardState(selectedListing, card) } },
      onCancelListing = remember(scope, api) {
        { listing ->
          runAction(scope, busyIds, toast, api, loadBusy, loadError, loadedBoard, listing.id, "Corsa ritirata.") {
            cancelListing(api, listing)
          }
        }
      },
      onAcceptProposal = remember(scope, api) {
        { proposal ->
          runAction(
            scope,
            busyIds,
            toast,
            api,
            loadBusy,
            loadError,
            loadedBoard,
            proposal.id,
            acceptSuccessMessage(proposal.type),
            true,
          ) { acceptProposal(api, proposal) }
        }
      },
      onRejectProposal = remember(scope, api) {
        { proposal ->
          runAction(scope, busyIds, toast, api, loadBusy, loadError, loadedBoard, proposal.id, "Proposta rifiutata.") {
            rejectProposal(api, proposal)
          }
        }
      },
    )
  }
}

/**
 * Runs when the dialog is confirmed. The selection is cleared first, so the dialog closes at once
 * while the claim runs. The claim uses the listing id as its busy key, so the board card's button
 * shows loading until the call ends.
 */
private fun onOwnListingChosen(
  listing: MarketListingCard,
  selectedListing: MutableState<MarketListingCard?>,
  api: NccApi,
  scope: CoroutineScope,
  busyIds: MutableState<Set<String>>,
  toast: MutableState<BkToastData?>,
  loadBusy: MutableState<Boolean>,
  loadError: MutableState<String?>,
  loadedBoard: MutableState<MarketBoard?>,
)
{
  // Clearing happens before runAction, so even a repeated tap finds no dialog. A second claim on
  // the same id would be dropped anyway by the busy guard.
  setSelectedCardState(selectedListing, null)
  runAction(
    scope,
    busyIds,
    toast,
    api,
    loadBusy,
    loadError,
    loadedBoard,
    listing.id,
    "Corsa tua. Trovi il cliente nei tuoi servizi.",
    true,
  ) { claimMarketListing(api, listing) }
}

/**
 * These accessors and the setters further down only read or write .value. A read during
 * composition subscribes that composable to later changes.
 */
private fun boardValue(state: MutableState<MarketBoard?>): MarketBoard? = state.value

private fun loadingValue(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorMessageValue(state: MutableState<String?>): String? = state.value

private fun setErrorMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun tabValue(state: MutableState<MarketTab>): MarketTab = state.value

private fun busyIdsValue(state: MutableState<Set<String>>): Set<String> = state.value

private fun toastValue(state: MutableState<BkToastData?>): BkToastData? = state.value

private fun listingValue(state: MutableState<MarketListingCard?>): MarketListingCard? = state.value

/**
 * With showLoading set, it turns the spinner on and clears any old error before the call. The
 * silent reloads after actions pass false and leave both holders as they are. A successful call
 * replaces the whole board.
 */
suspend fun loadMarket(
    api: NccApi,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    board: MutableState<MarketBoard?>,
    showLoading: Boolean,
) {
    if (showLoading) {
        setLoading(loading, true)
        setErrorMessage(errorMessage, null)
    }
    // On failure, an error is recorded only when no board has been loaded yet, so a failed silent
    // reload keeps the old board on screen with no error.
    try {
        setBoardState(board, api.market())
    } catch (e: Exception) {
        // Un tabellone già caricato resta visibile; l'errore si mostra solo se non c'è nulla.
        if (boardValue(board) == null) setErrorMessage(errorMessage, e.message ?: "Errore di rete")
    }
    // Loading is cleared after success and failure alike. When the board is still null, the body
    // then switches from the spinner to the error state.
    setLoading(loading, false)
}

/**
 * Busy ids serve as a per-item lock and as the loading flag the buttons read. On success it bumps
 * if asked, shows the success toast, then reloads silently. On failure it shows a danger toast and
 * does not reload. For example, accepting proposal p1 makes the set {p1}; Accetta spins and
 * Rifiuta is disabled until the set is empty again.
 */
private fun runAction(
    scope: CoroutineScope,
    busyIds: MutableState<Set<String>>,
    toast: MutableState<BkToastData?>,
    api: NccApi,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    board: MutableState<MarketBoard?>,
    key: String,
    success: String,
    bump: Boolean = false,
    op: suspend () -> Unit,
) {
    // A second tap on the same item while its call is in flight returns here, so the operation
    // runs at most once per id at a time.
    if (key in busyIdsValue(busyIds)) return
    // The id is added synchronously, before launching, so the guard holds even if another tap
    // comes before the coroutine starts.
    setBusyIdsState(busyIds, busyIdsValue(busyIds) + key)
    scope.launch {
        try {
            op()
            if (bump) NccDataRefresh.bump()
            setToastState(toast, BkToastData(success, BkChipTone.Ok))
            loadMarket(api, loading, errorMessage, board, showLoading = false)
        } catch (e: Exception) {
            // Mostra il messaggio dell'errore, o uno generico se manca.
            setToastState(toast, BkToastData(e.message ?: "Operazione fallita, riprova", BkChipTone.Danger))
        } finally {
            // In finally, so the id is freed after success or failure. It subtracts from the
            // current set, not a snapshot, which keeps ids that other actions added in the
            // meantime.
            setBusyIdsState(busyIds, busyIdsValue(busyIds) - key)
        }
    }
}

/**
 * Shows one tab's list or, when that list is empty, its empty state. Each card gets the shared
 * busy set and checks its own ids in it.
 */
@Composable
private fun MarketContent(
    tab: MarketTab,
    board: MarketBoard,
    busyIds: Set<String>,
    onTake: (MarketListingCard) -> Unit,
    onCancelListing: (MarketListingCard) -> Unit,
    onAcceptProposal: (MarketProposalCard) -> Unit,
    onRejectProposal: (MarketProposalCard) -> Unit,
) {
    when (tab) {
        MarketTab.Board -> {
            if (board.board.isEmpty()) {
                NccEmptyState(
                    icon = Icons.Filled.Storefront,
                    title = "Nessuna corsa da coprire",
                    message = "Quando un collega della tua zona non riesce a coprire un servizio, lo trovi qui.",
                    modifier = Modifier.padding(top = 24.dp)
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    for (card in board.board) {
                        BoardCard(
                            card = card,
                            isBusy = card.id in busyIds,
                            onTake = onTake
                        )
                    }
                }
            }
        }
        MarketTab.Mine -> {
            if (board.mine.isEmpty()) {
                NccEmptyState(
                    icon = NccIcons.checkmarkCircle,
                    title = "Non stai cedendo niente",
                    message = "Se un giorno non riesci a coprire un servizio, aprilo e usa «Cedi al market».",
                    modifier = Modifier.padding(top = 24.dp)
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    val list = board.mine
                    for (card in list) {
                        // Each own listing gets only the proposals whose listingId matches its id.
                        MineCard(
                            card,
                            receivedProposals(board, card.id),
                            busyIds,
                            onCancelListing,
                            onAcceptProposal,
                            onRejectProposal
                        )
                    }
                }
            }
        }
    }
}

/**
 * The amount is formatted once and given to both the header pill and the amount column. The header
 * drops its pill on wide cards, and MarketAmountColumn draws nothing on narrow ones, so exactly
 * one of them shows. The facts here carry no amount.
 */
@Composable
private fun BoardCard(card: MarketListingCard, isBusy: Boolean, onTake: (MarketListingCard) -> Unit) {
    val amount = marketEur(card.compensoNet)
    NccResponsiveCard(
        primary = {
            MarketListingBlock(card, marketFacts(card), amount)
        },
        secondary = {
            MarketAmountColumn(amount, null)
        },
        actions = {
            NccButton(
                title = "Prendo io questa corsa",
                onClick = remember(onTake, card) { { onTake(card) } },
                style = NccButtonStyle.Azure,
                icon = Icons.Filled.PanTool,
                isLoading = isBusy
            )
        }
    )
}

/**
 * Card di un annuncio pubblicato dall'utente: dettagli e proposte ricevute, importo e,
 * finché l'annuncio è aperto, il pulsante per ritirarlo dalla bacheca.
 */
@Composable
private fun MineCard(
    card: MarketListingCard,
    proposals: List<MarketProposalCard>,
    busyIds: Set<String>,
    onCancel: (MarketListingCard) -> Unit,
    onAccept: (MarketProposalCard) -> Unit,
    onReject: (MarketProposalCard) -> Unit,
) {
    // Only an exact "open" status counts as open: it tints the card amber, computes the remaining
    // window and shows the withdraw button. The remaining time is read from the clock at
    // composition, so it changes only when the card recomposes.
    val open = card.status == "open"
    val residuo = if (open) marketResiduo(card.expiresDate, System.currentTimeMillis()) else null
    NccResponsiveCard(
        tint = if (open) NccCardTint.Amber else NccCardTint.Plain,
        primary = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The amount goes in as a fact rather than a trailing pill. MarketListingBlock
                // filters it out on wide cards, where the amount column shows it instead.
                MarketListingBlock(card, marketFacts(card, true), status = card.status, residuo = residuo)
                // busyIds holds both proposal and listing ids. A row is marked busy while its own id
                // is in the set.
                proposals.forEach { ReceivedRow(it, it.id in busyIds, onAccept, onReject) }
            }
        },
        secondary = { MarketAmountColumn(marketEur(card.compensoNet), residuo) },
        actions = {
            if (open) {
                // Disabled only while the listing's own id is busy. A proposal being accepted or
                // rejected does not disable it.
                NccSmallButton(
                    title = "Ritira dalla bacheca",
                    onClick = { onCancel(card) },
                    style = NccSmallButtonStyle.DestructiveOutline,
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.AutoMirrored.Filled.Undo,
                    enabled = card.id !in busyIds,
                )
            }
        },
    )
}

/**
 * Card for a received proposal: type chip and proposer, the offered counter-listing if any,
 * the optional message, and the `Accetta` / `Rifiuta` actions.
 */
@Composable
private fun ReceivedRow(
    card: MarketProposalCard,
    isBusy: Boolean,
    onAccept: (MarketProposalCard) -> Unit,
    onReject: (MarketProposalCard) -> Unit,
) {
    // Each proposal is drawn as a rounded tile with a translucent fill and a hairline border
    // inside the listing card.
    val shape = RoundedCornerShape(NccRadius.tile)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BkColor.card2.copy(alpha = 0.6f), shape)
            .border(0.5.dp, BkColor.line, shape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Head — tipo della proposta + il mittente.
        NccFlowRow(horizontalSpacing = 8.dp, verticalSpacing = 6.dp) {
            // "swap" gets the swap icon; every other type gets the hand icon and the take-over
            // label.
            NccPill(
                receivedTypeChipText(card.type),
                tone = BkChipTone.Amber,
                icon = if (card.type == "swap") Icons.Filled.SwapHoriz else Icons.Filled.PanTool,
            )
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The same fallback name feeds both the avatar and the label, so they agree when
                // the proposer has no name.
                NccAvatar(
                    name = card.proposerName ?: "Operatore NCC",
                    size = 26.dp,
                )
                NccText(
                    card.proposerName ?: "Operatore NCC",
                    style = nccFont(NccFont.Style.RowTitle, BkColor.ink),
                )
            }
        }
        // Annuncio offerto in cambio, se presente.
        card.counterListing?.let { offered ->
            NccText(
                "Offre: ${offered.routeFrom} → ${offered.routeTo} · ${marketPickup(offered.pickupDate, offered.pickupAt)} · ${marketEur(offered.compensoNet)}",
                style = nccFont(NccFont.Style.Meta, BkColor.muted),
            )
        }
        // An empty message is hidden the same way as a null one. The text is wrapped in curly
        // quotes and set in italics.
        card.message?.takeIf { it.isNotEmpty() }?.let { msg ->
            NccText(
                "“$msg”",
                style = nccFont(NccFont.Style.Meta, BkColor.muted).copy(fontStyle = FontStyle.Italic),
            )
        }
        // Caps the button row at 420dp; the two weights split it evenly between Accetta and
        // Rifiuta.
        Row(
            modifier = Modifier.widthIn(max = 420.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // While this proposal's id is busy, Accetta shows a spinner and Rifiuta is disabled,
            // so only one action can start. The busy guard in runAction drops repeats of the same
            // id.
            NccSmallButton(
                title = "Accetta",
                onClick = remember(card, onAccept) { { onAccept(card) } },
                modifier = Modifier.weight(1f),
                style = NccSmallButtonStyle.Azure,
                icon = NccIcons.checkmark,
                isLoading = isBusy,
            )
            NccSmallButton(
                title = "Rifiuta",
                onClick = remember(card, onReject) { { onReject(card) } },
                modifier = Modifier.weight(1f),
                style = NccSmallButtonStyle.Outline,
                enabled = !isBusy,
            )
        }
    }
}

/**
 * Lays out a listing's route header, facts, badges and notices. Which parts appear depends on
 * whether the card is horizontal, read from localNccCardIsHorizontal. On wide cards the amount and
 * the remaining-time text are left to MarketAmountColumn; on narrow cards this block shows them
 * itself.
 */
@Composable
private fun MarketListingBlock(
    card: MarketListingCard,
    facts: List<MarketFact>,
    trailingAmount: String? = null,
    status: String? = null,
    residuo: String? = null,
    showsNotes: Boolean = true,
) {
    val l = nccLayout()
    val wide = localNccCardIsHorizontal.current
    // In wide mode the amount is shown in the header, so the amount fact chip
    // is dropped from the facts cluster.
    val shownFacts = if (wide) facts.filter { it.kind != MarketFactKind.Amount } else facts
    // The header holds the car icon, the route and the status pill when a status is given. The
    // route text takes the remaining width, so the pills keep their own size at the end.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // --- header: DirectionsCar + "from → to" + trailing (mobile) + status ---
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Filled.FilledDirectionsCar, null,
                modifier = Modifier.padding(top = 2.dp).size(l.pick(22.dp, 23.dp, 24.dp)),
                tint = BkColor.azure)
            NccText("${card.routeFrom} → ${card.routeTo}", Modifier.weight(1f),
                style = nccFont(NccFont.Style.CardTitle, BkColor.ink))
            // The trailing pill appears only on narrow cards. BoardCard passes its amount here;
            // MineCard shows the amount as a fact instead.
            if (trailingAmount != null && !wide) MarketAmountPill(trailingAmount)
            if (status != null) NccPill(NccPills.market(status))
        }
        // --- facts: stacked rows (mobile) or wrapping inline chips (wide) ---
        if (wide) {
            // Wide cards wrap the facts as inline chips; narrow cards stack them as grouped rows.
            NccFlowRow(horizontalSpacing = 18.dp, verticalSpacing = 8.dp) {
                shownFacts.forEach { InlineFact(it) }
            }
        } else {
            val facts = shownFacts
            NccGroup { facts.forEach { item { RowFact(it) } } }
        }
        // --- badges / notes ---
        if (card.childSeat) NccChildSeatPill()
        // Only a sourceType of exactly "external" shows the notice about collecting payment on
        // board.
        if (card.sourceType == "external") {
            NccNotice(NccNoticeTone.Info, Modifier, Icons.Outlined.Payments,
                "Corsa esterna · incassi a bordo dal cliente")
        }
        // Residuo: only the mobile layout renders it, as an amber notice.
        if (!wide && !residuo.isNullOrEmpty()) {
            // Wide cards skip this notice because MarketAmountColumn shows the same text under the
            // amount.
            NccNotice(NccNoticeTone.Amber, Modifier, Icons.Outlined.HourglassEmpty, residuo)
        }
        // Notes are on by default; empty notes are skipped like null ones.
        if (showsNotes) card.notes?.takeIf { it.isNotEmpty() }?.let {
            NccNotice(NccNoticeTone.Info, Modifier, NccIcons.bubbleLeft, it)
        }
    }
}


/**
 * Poster has no icon, and FactIcon draws an avatar for it instead.
 */
private fun MarketFactKind.icon(): ImageVector? = when (this) {
    MarketFactKind.When -> NccIcons.calendar
    MarketFactKind.Pax -> Icons.Outlined.People
    MarketFactKind.Vehicle -> Icons.Outlined.DirectionsCar
    MarketFactKind.Luggage -> Icons.Outlined.Luggage
    MarketFactKind.Poster -> null
    MarketFactKind.Amount -> NccIcons.eurosign
}

/**
 * Each fact kind maps to exactly one tint. Pickup time, luggage and amount share amber.
 */
private fun MarketFactKind.color(): Color = when (this) {
    MarketFactKind.When, MarketFactKind.Luggage, MarketFactKind.Amount -> BkColor.amber
    MarketFactKind.Pax -> BkColor.azure
    MarketFactKind.Vehicle -> BkColor.ok
    MarketFactKind.Poster -> BkColor.ink
}

// Senza icona per il tipo di fatto si mostra un avatar col testo (senza il prefisso "di ").
@Composable
private fun FactIcon(
    fact: MarketFact,
    size: Dp,
) {
    // Both branches are size+8 wide, so the texts in a fact list line up. For a size of 18dp, the
    // avatar is 26dp, or the 20dp icon is centred in a 26dp box. The avatar takes the poster text
    // with the "di " prefix that marketFacts adds taken off.
    when (val image = fact.kind.icon()) {
        null -> NccAvatar(fact.text.removePrefix("di "), size = 8.dp + size)
        else -> {
            Box(Modifier.width(8.dp + size), contentAlignment = Alignment.Center) {
                Icon(image, contentDescription = null, Modifier.size(2.dp + size), fact.kind.color())
            }
        }
    }
}

/**
 * A stacked fact row at least 44dp tall. Only the amount fact is bold and amber; the others are
 * normal weight in ink.
 */
@Composable
private fun RowFact(fact: MarketFact) {
    val layoutClass = nccLayout()
    val isAmount = fact.kind == MarketFactKind.Amount
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FactIcon(fact, layoutClass.pick(18.dp, 19.dp, 20.dp))
        NccText(
            text = fact.text,
            style = nccTextStyle(
                NccFont.size(NccFont.Style.Body, layoutClass),
                if (isAmount) FontWeight.Bold else FontWeight.Normal,
                if (isAmount) NccColor.AmberText else BkColor.Ink,
            ),
        )
    }
}

/**
 * A compact fact chip for wide cards, with a smaller icon and Meta text limited to two lines.
 */
@Composable
private fun InlineFact(fact: MarketFact) {
    val layoutClass = nccLayout()
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FactIcon(fact, layoutClass.pick(15.dp, 16.dp, 17.dp))
        NccText(
            text = fact.text,
            maxLines = 2,
            style = nccFont(NccFont.Style.Meta, BkColor.Ink),
        )
    }
}

/** Importo su una sola riga, in un pill ambra; più grande con [priceLarge]. */
@Composable
private fun MarketAmountPill(amount: String, priceLarge: Boolean = false) {
    // softWrap off and maxLines 1 keep the amount on one line. priceLarge raises both the text
    // style and the padding.
    val shape = RoundedCornerShape(10.dp)
    NccText(
        text = amount,
        style = nccFont(
            if (priceLarge) NccFont.Style.AmountL else NccFont.Style.AmountM,
            NccColor.AmberText,
        ),
        softWrap = false,
        maxLines = 1,
        modifier = Modifier
            .background(BkColor.Amber.copy(alpha = 0.10f), shape)
            .border(1.dp, BkColor.Amber.copy(alpha = 0.45f), shape)
            .padding(horizontal = if (priceLarge) 14.dp else 10.dp, vertical = if (priceLarge) 8.dp else 5.dp),
    )
}

// Amount pill with an optional "waiting reply" line below; only shown on horizontal cards.
@Composable
private fun MarketAmountColumn(
  amount: String,
  waitingReply: String?,
) {
  // Returning on narrow cards leaves the secondary slot empty, since narrow cards show the amount
  // and remaining time in MarketListingBlock instead.
  if (!localNccCardIsHorizontal.current) return
  val l = nccLayout()
  Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
    MarketAmountPill(amount, true)
    if (!waitingReply.isNullOrEmpty()) {
      // The icon is sized 2dp larger than the Meta font size number, so it matches the text height
      // at any layout size.
      val meta = NccFont.size(NccFont.Style.Meta, l)
      Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        Icon(
          imageVector = Icons.Outlined.HourglassEmpty,
          contentDescription = null,
          tint = NccColor.amberText,
          modifier = Modifier.size((meta + 2).dp),
        )
        NccText(
          text = waitingReply,
          style = nccTextStyle(meta, FontWeight.SemiBold, NccColor.amberText),
        )
      }
    }
  }
}

private fun setBoardState(state: MutableState<MarketBoard?>, value: MarketBoard) {
  state.value = value
}

private fun setQueryState(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setTabState(state: MutableState<MarketTab>, value: MarketTab) {
  state.value = value
}

private fun setBusyIdsState(state: MutableState<Set<String>>, value: Set<String>) {
  state.value = value
}

private fun setToastState(state: MutableState<BkToastData?>, value: BkToastData?) {
  state.value = value
}

private fun setSelectedCardState(state: MutableState<MarketListingCard?>, value: MarketListingCard?) {
  state.value = value
}

/**
 * Market: bacheca delle corse cedute dai colleghi e le proprie cessioni. Prendere una corsa chiede
 * conferma; ogni azione mostra un toast e ricarica la bacheca senza spinner.
 */
@Composable
fun MarketScreen(api: NccApi, onBack: () -> Unit, contentPadding: PaddingValues = PaddingValues()) {
    StatusBarIcons(dark = false)
    // The board starts null, and isLoading starts true, so the first frame shows the spinner, not
    // the error state, before loading begins.
    val board = remember { mutableStateOf<MarketBoard?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val tab = remember { mutableStateOf(MarketTab.Board) }
    // Ids of items with a call in flight, shared by runAction and every card. Listing and proposal
    // ids go in the same set.
    val busyIds = remember { mutableStateOf(emptySet<String>()) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    val selected = remember { mutableStateOf<MarketListingCard?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so it loads once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { loadMarket(api, isLoading, errorMessage, board, showLoading = true) }
    Box(Modifier.fillMaxSize()) {
        // Pull-to-refresh is offered only once a board has loaded; before that, the error state's
        // retry is the only way to reload.
        NccPage(
            onRefresh = if (boardValue(board) != null) suspend { reloadBoard(api, isLoading, errorMessage, board) } else null,
            contentPadding = contentPadding,
            header = { NccPushHeader("Market", onBack, kicker = "Gestione") },
        ) {
            item("content") {
                // Passes the current board value along with the holders, so the body can read and
                // change loading, error, tab, busy, toast and selection state.
                marketScreenBody(boardValue(board), api, tab, scope, busyIds, selected, toast, isLoading, errorMessage, board)
            }
        }
        // The toast sits at the bottom, raised by the content's bottom padding plus 18dp.
        // Dismissing it clears the holder.
        BkToast(
            toastValue(toast),
            { setToastState(toast, null) },
            Modifier.align(Alignment.BottomCenter).padding(bottom = contentPadding.calculateBottomPadding() + 18.dp),
        )
    }
    // The dialog shows whenever a listing is selected. Dismissing it or tapping Annulla clears the
    // selection; confirming hands the card to onOwnListingChosen.
    listingValue(selected)?.let { card ->
        AlertDialog(
            onDismissRequest = { setSelectedCardState(selected, null) },
            confirmButton = {
                TextButton(onClick = {
                    onOwnListingChosen(card, selected, api, scope, busyIds, toast, isLoading, errorMessage, board)
                }) {
                    // The confirm label repeats the listing's net amount, formatted by marketEur.
                    NccText(
                        "Prendo io, a " + marketEur(card.compensoNet),
                        style = nccTextStyle(15f, FontWeight.SemiBold, BkColor.azure),
                    )
                }
            },
            dismissButton = { TextButton(onClick = { setSelectedCardState(selected, null) }) { NccText("Annulla") } },
            title = { NccText("Prendi la corsa?") },
            text = {
                NccText(
                    "${card.routeFrom} → ${card.routeTo} · ${marketPickup(card.pickupDate, card.pickupAt)}\n" +
                        if (card.sourceType == "external") "Da questo momento il servizio è tuo: incassi " + marketEur(card.compensoNet) + " a bordo dal cliente."
                        else "Da questo momento il servizio è tuo: stesso prezzo, stesso orario.",
                    style = nccTextStyle(15f, color = BkColor.muted),
                )
            },
            containerColor = BkColor.card,
        )
    }
}
