/*
 * Shows dispatch statistics: recent closed competitions on one side and three route rankings on
 * the other, loaded from NccApi when the screen opens. insightsScreenLoad writes into three
 * MutableState holders owned by InsightsScreen. The composable reads those holders to pick one of
 * three views: real content, a faded placeholder built from INSIGHTS_PLACEHOLDER, or an error
 * state with retry. Pull-to-refresh reloads without raising the loading flag, so the content
 * already shown stays on screen. The public helpers turn counts, averages and outcome strings into
 * the Italian labels and chip tones used by the row composables.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.ClosedGaraCard
import it.selvitro.ncc.data.DispatchInsightsResponse
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.RouteStatRow
import it.selvitro.ncc.data.dispatchInsights
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccCardTint
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccDividedColumn
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccChildSeatPill
import it.selvitro.ncc.design.NccCounterTile
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccSeparator
import it.selvitro.ncc.design.NccSize
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.NccTwoPane

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/** Dati segnaposto mostrati, in trasparenza, mentre le statistiche reali sono in caricamento. */
private val INSIGHTS_PLACEHOLDER: DispatchInsightsResponse = run {
    // Sets the first timestamp argument to now plus one hour per unit of the id's last digit, so
    // "sk-3" gets now + 10800 seconds. digitToInt throws if an id does not end in a digit.
    fun closed(id: String, from: String, to: String, vehicle: String, pax: Int, child: Boolean, outcome: String, total: Double?, mine: Double?, offers: Int, wonByMe: Boolean) =
        ClosedGaraCard(id, from, to, vehicle, pax, child, Instant.now().plusSeconds(3600L * (id.last().digitToInt())).toString(), Instant.now().toString(), outcome, total, mine, offers, wonByMe)
    // Both averages default to null, so rows built without them make the value helpers fall back
    // to plain counts.
    fun route(key: String, from: String, to: String, count: Int, avgTotal: Double? = null, avgOffers: Double? = null) =
        RouteStatRow(key, from, to, count, avgTotal, avgOffers)
    // The placeholder covers every outcome branch: awarded and won by the user, "expired" (which
    // falls into the else branches), and cancelled. The faded preview therefore shows each row and
    // chip layout.
    DispatchInsightsResponse(
        recentClosed = listOf(
            closed("sk-1", "Aeroporto di Napoli", "Sorrento", "minivan", 3, false, "awarded", 156.0, 130.0, 2, true),
            closed("sk-2", "Positano", "Napoli Centro", "sedan", 2, false, "expired", null, null, 0, false),
            closed("sk-3", "Amalfi", "Aeroporto di Napoli", "minivan", 4, false, "cancelled", null, null, 1, false),
        ),
        mostAwarded = listOf(route("napoli-airport|sorrento", "Aeroporto di Napoli", "Sorrento", 4, avgTotal = 158.0), route("positano|napoli", "Positano", "Napoli Centro", 3, avgTotal = 210.0)),
        mostRequested = listOf(route("napoli-airport|sorrento", "Aeroporto di Napoli", "Sorrento", 7), route("amalfi|napoli-airport", "Amalfi", "Aeroporto di Napoli", 5)),
        fewestOffers = listOf(route("ravello|napoli-airport", "Ravello", "Aeroporto di Napoli", 3, avgOffers = 0.5), route("praiano|salerno", "Praiano", "Salerno", 2, avgOffers = 1.0)),
    )
}

// Conteggi con singolare/plurale ("1 gara" / "N gare").
public fun garaCount(count: Int): String {
    // Only exactly 1 takes the singular, so 0 gives "0 gare" and 3 gives "3 gare".
    val base = if (count == 1) "gara" else "gare"
    return "$count $base"
}

/**
 * Same rule as garaCount: 1 gives "1 offerta", 0 and 2 give "0 offerte" and "2 offerte".
 */
public fun offersLabel(count: Int): String {
    val base = if (count == 1) "offerta" else "offerte"
    return "$count $base"
}

/**
 * Locale.US forces a dot as the decimal separator on any device locale, with one decimal place:
 * 0.5 becomes "0.5 offerte/gara".
 */
public fun offersPerGara(value: Double): String =
    String.format(Locale.US, "%.1f offerte/gara", value)

/**
 * Both branches give the form "N pax", for example 1 gives "1 pax" and 4 gives "4 pax".
 */
public fun paxLabel(pax: Int): String = if (pax == 1) "1 pax" else "$pax pax"

/**
 * A null total gives the bare "AGGIUDICATA". Otherwise the text from DispatchFormat.currency is
 * appended after a space.
 */
public fun awardedChipText(awardedTotal: Double?): String {
    val total = awardedTotal
    return if (total != null) {
        "AGGIUDICATA ${DispatchFormat.currency(total)}"
    } else {
        "AGGIUDICATA"
    }
}

/**
 * Any outcome other than "awarded" or "cancelled", including "expired" or an unknown string,
 * becomes "SCADUTA" with the Muted tone. The total is read only for awarded outcomes.
 */
public fun outcomeChip(outcome: String, awardedTotal: Double?): Pair<String, BkChipTone> =
    when (outcome) {
        "awarded" -> awardedChipText(awardedTotal) to BkChipTone.Ok
        "cancelled" -> "ANNULLATA" to BkChipTone.Danger
        else -> "SCADUTA" to BkChipTone.Muted
    }

/**
 * today defaults to the current date in Europe/Rome and is passed to pickupLabel, so pickup labels
 * follow the Rome calendar day, not the device zone. The three parts are joined with " · ".
 */
public fun metaLine(
    vehicleType: String,
    pax: Int,
    pickupMillis: Long?,
    today: LocalDate = LocalDate.now(ZoneId.of("Europe/Rome")),
): String =
    "${DispatchFormat.vehicleLabel(vehicleType)} · ${paxLabel(pax)} · ${DispatchFormat.pickupLabel(pickupMillis, today)}"

/**
 * Counts by outcome alone, whether or not the user won. wonByMeCount below reads only the flag,
 * ignoring outcome.
 */
public fun awardedSummaryCount(rows: List<ClosedGaraCard>): Int = rows.count { it.outcome == "awarded" }
public fun wonByMeCount(rows: List<ClosedGaraCard>): Int = rows.count { it.wonByMe }

/**
 * Value and sub are paired. With an average, the value is the currency and the sub is the count;
 * avgAwardedTotal 158.0 with count 4 gives currency(158.0) and "4 gare". Without one, the value is
 * the count and the sub is null, which hides RouteRow's caption line.
 */
public fun mostAwardedValue(row: RouteStatRow): String = row.avgAwardedTotal?.let { DispatchFormat.currency(it) } ?: garaCount(row.count)
public fun mostAwardedSub(row: RouteStatRow): String? = if (row.avgAwardedTotal != null) garaCount(row.count) else null

/**
 * Same pairing for offers: avgOffers 0.5 with count 3 gives "0.5 offerte/gara" and "3 gare · bassa
 * concorrenza". A null average gives "3 gare" and no sub.
 */
public fun fewestOffersValue(row: RouteStatRow): String = row.avgOffers?.let { offersPerGara(it) } ?: garaCount(row.count)
public fun fewestOffersSub(row: RouteStatRow): String? = if (row.avgOffers != null) "${garaCount(row.count)} · bassa concorrenza" else null

/** Tratta "da → a" con la freccia in azzurro. */
fun insightsRouteText(from: String, to: String): AnnotatedString = buildAnnotatedString {
    append(from)
    // Only the arrow and its two spaces on each side carry the azure span; the place names keep
    // the caller's text style.
    withStyle(SpanStyle(color = BkColor.azure)) { append("  →  ") }
    append(to)
}

/**
 * initial decides whether the loading flag is raised. InsightsScreen passes true for the first
 * load and for retry, and false for pull-to-refresh, so a refresh never swaps shown content for
 * the placeholder.
 */
suspend fun insightsScreenLoad(
    api: NccApi,
    isLoading: MutableState<Boolean>,
    data: MutableState<DispatchInsightsResponse?>,
    errorMessage: MutableState<String?>,
    initial: Boolean,
) {
    if (initial) isLoading.value = true
    // Success replaces data and clears the error. Failure leaves data as it was, so after a failed
    // refresh the old statistics stay visible, because the screen checks data before error. A null
    // exception message falls back to the generic Italian text.
    try { data.value = api.dispatchInsights(); errorMessage.value = null } catch (t: Exception) { errorMessage.value = t.message ?: "Errore di caricamento." }
    // Cleared after both success and failure, so the error state can show once a first load fails.
    isLoading.value = false
}

@Composable
fun InsightsScreen(
    api: NccApi,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(),
) {
    StatusBarIcons(dark = false)
    // The three holders are remembered across recomposition. The MutableState objects themselves
    // go to insightsScreenLoad, while the delegated reads below drive the UI.
    val dataState = remember { mutableStateOf<DispatchInsightsResponse?>(null) }
    // Starts as true so the first frame shows the placeholder before the launched effect runs.
    val isLoadingState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val data by dataState
    val isLoading by isLoadingState
    val errorMessage by errorState
    // Local suspend wrapper so the first load, refresh and retry all write to the same three
    // holders.
    suspend fun load(initial: Boolean) = insightsScreenLoad(api, isLoadingState, dataState, errorState, initial)
    // A Unit key runs this once when the screen enters composition, not on recompositions.
    LaunchedEffect(Unit) { load(initial = true) }
    // Dati già in mano → ogni successivo tiraggio aggiorna silenziosamente sopra il contenuto.
    val refresh: (suspend () -> Unit)? = if (data != null) suspend { load(initial = false) } else null
    // onRefresh stays null until data has loaded once, so pull-to-refresh is unavailable while the
    // placeholder or error state is shown.
    NccPage(
        contentPadding = contentPadding,
        header = { NccPushHeader(title = "Statistiche gare", onBack = onBack) },
        onRefresh = refresh,
    ) {
        // A single keyed item. Checking data first means loaded data always wins over the loading
        // flag and any error message.
        item(key = "content") {
            val current = data
            if (current != null) {
                InsightsContent(current)
            } else if (isLoading) {
                // Niente spinner: segnaposto trasparente finché non arrivano i dati reali.
                InsightsContent(INSIGHTS_PLACEHOLDER, Modifier.alpha(0.4f))
            } else {
                // Retry uses initial = true, so the loading flag goes up and the placeholder
                // replaces the error until the request ends.
                NccErrorState(
                    title = "Impossibile caricare le statistiche",
                    message = errorMessage,
                    onRetry = { load(initial = true) },
                    modifier = Modifier.padding(top = 24.dp),
                )
            }
        }
    }
}

/**
 * The modifier wraps the whole two-pane layout, so the placeholder's alpha fades both panes
 * together.
 */
@Composable
private fun InsightsContent(data: DispatchInsightsResponse, modifier: Modifier = Modifier) {
    // Gare chiuse recenti nel riquadro principale (58%), card delle tratte nell'altro.
    val nlc = nccLayout()
    // The leading pane takes 58% of the width. pick supplies one spacing value per layout class.
    NccTwoPane(
        modifier = modifier,
        leadingFraction = 0.58f,
        spacing = nlc.pick(16.dp, 20.dp, 24.dp),
        left = {
            if (data.recentClosed.isNotEmpty()) {
                // The counter tiles are hidden when the list is empty, but RecentClosedSection
                // below still draws its own empty-state card.
                SummaryTiles(data.recentClosed)
            }
            RecentClosedSection(data.recentClosed)
        },
        right = {
            RouteStatCard("Tratte più aggiudicate", Icons.Filled.WorkspacePremium, BkColor.ok, data.mostAwarded, ::mostAwardedValue, ::mostAwardedSub)
            RouteStatCard("Tratte più richieste", Icons.Filled.LocalFireDepartment, BkColor.amber, data.mostRequested, { garaCount(it.count) }, { null })
            RouteStatCard("Tratte con meno offerte", Icons.Filled.AutoAwesome, BkColor.azure, data.fewestOffers, ::fewestOffersValue, ::fewestOffersSub)
        },
    )
}

/** Tre contatori: gare chiuse, aggiudicate e vinte dall'utente. */
@Composable
private fun SummaryTiles(list: List<ClosedGaraCard>) {
    // Spaziatura per classe di layout.
    val nlc = nccLayout()
    // Each tile has weight 1, so the three counters split the row into equal thirds.
    Row(horizontalArrangement = Arrangement.spacedBy(nlc.pick(10.dp, 12.dp, 14.dp))) {
        NccCounterTile(label = "Chiuse", value = list.size.toString(), modifier = Modifier.weight(1f))
        NccCounterTile(label = "Aggiudicate", value = awardedSummaryCount(list).toString(), modifier = Modifier.weight(1f), tint = NccCardTint.Green, valueColor = NccColor.okInk)
        NccCounterTile(label = "Vinte da te", value = wonByMeCount(list).toString(), modifier = Modifier.weight(1f), tint = NccCardTint.Azure, valueColor = BkColor.azure)
    }
}

@Composable
private fun RecentClosedSection(list: List<ClosedGaraCard>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        NccSectionTitle("Ultime 5 gare chiuse")
        if (list.isEmpty()) {
            // An empty list gets a single card with the empty state, not an empty group.
            NccCard(content = { NccEmptyState(icon = NccIcons.clock, title = "Nessuna gara conclusa recentemente") })
        } else {
            NccGroup {
                // One group item per card, in the order the list arrives.
                list.forEach { card -> item { ClosedGaraRow(card) } }
            }
        }
    }
}

@Composable
private fun ClosedGaraRow(card: ClosedGaraCard) {
    val nlc = nccLayout()
    // Icon and colour follow the outcome: awarded and won gives an azure star, awarded but not won
    // a green checkmark, cancelled a red xmark. Anything else gets a muted clock, matching the
    // else branch of outcomeChip.
    val (icon, tone) = when (card.outcome) {
        "awarded" -> if (card.wonByMe) Icons.Filled.Star to BkColor.azure else NccIcons.checkmark to BkColor.ok
        "cancelled" -> NccIcons.xmark to BkColor.danger
        else -> NccIcons.clock to BkColor.muted
    }
    // The circle uses the outcome colour at 12% alpha, and the icon inside is 44% of the tile
    // size.
    val iconTile = NccSize.iconTile(nlc)
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = NccSize.rowMin(nlc)).padding(horizontal = nlc.pick(14.dp, 16.dp, 18.dp), vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(iconTile).background(tone.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(iconTile * 0.44f), tint = tone)
        }
        // Weight 1 gives the route text all width left over after the icon tile and trailing
        // content.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            NccText(text = insightsRouteText(card.fromName, card.toName), style = NccFont.of(NccFont.Style.RowTitle, nlc, BkColor.ink), maxLines = 2)
            NccText(text = metaLine(card.vehicleType, card.pax, card.pickupAtValue), style = nccFont(NccFont.Style.Meta, BkColor.muted), maxLines = 2)
            if (card.childSeat) NccChildSeatPill(Modifier.padding(top = 2.dp))
        }
        // Layout compatti: offerte e chip impilati in una colonna; layout ampi:
        // due colonne affiancate a larghezza minima.
        if (nlc.pick(true, true, false)) {
            // pick(true, true, false) means the first two layout classes stack offers and chips in
            // one end-aligned column.
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                NccText(text = offersLabel(card.offersCount), style = nccFont(NccFont.Style.Meta, BkColor.muted))
                OutcomeChips(card, horizontal = Alignment.End)
            }
        } else {
            // The minimum widths of 170dp for chips and 80dp for the offer count keep these
            // columns lined up from row to row in wide layouts.
            Box(modifier = Modifier.widthIn(min = 170.dp), contentAlignment = Alignment.TopStart) {
                OutcomeChips(card, horizontal = Alignment.Start)
            }
            Box(modifier = Modifier.widthIn(min = 80.dp), contentAlignment = Alignment.CenterEnd) {
                NccText(text = offersLabel(card.offersCount), style = nccFont(NccFont.Style.Meta, BkColor.muted))
            }
        }
    }
}

/** Chip di esito; per le gare aggiudicate anche "VINTA DA TE" se vinta dall'utente. */
@Composable
private fun OutcomeChips(card: ClosedGaraCard, horizontal: Alignment.Horizontal) {
    // Text and tone come from outcomeChip. This function only picks the icon, which must stay in
    // step with that function's branches.
    val (chipText, chipTone) = outcomeChip(card.outcome, card.awardedTotal)
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = horizontal) {
        when (card.outcome) {
            "awarded" -> {
                NccPill(chipText, tone = chipTone, icon = Icons.Filled.Verified)
                // The "VINTA DA TE" pill sits inside the awarded branch only, so wonByMe is
                // ignored for any other outcome.
                if (card.wonByMe) NccPill("VINTA DA TE", tone = BkChipTone.Azure, icon = Icons.Filled.Star)
            }
            "cancelled" -> NccPill(chipText, tone = chipTone, icon = NccIcons.xmark)
            else -> NccPill(chipText, tone = chipTone, icon = NccIcons.clock)
        }
    }
}

/**
 * value and sub let the same card format each ranking. Each card's rows are built by value(row)
 * and sub(row) as they are composed.
 */
@Composable
private fun RouteStatCard(
    title: String,
    icon: ImageVector,
    tint: Color,
    rows: List<RouteStatRow>,
    value: (RouteStatRow) -> String,
    sub: (RouteStatRow) -> String?,
) {
    val nlc = nccLayout()
    NccCard {
        Row(
            modifier = Modifier.fillMaxWidth().padding(NccDims.cardPadding(nlc)),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon circle uses the card tint at 12% alpha, with the icon at 42% of the tile
            // size.
            val tile = nlc.pick(52.dp, 56.dp, 60.dp)
            Box(
                modifier = Modifier.size(tile).background(tint.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(tile * 0.42f), tint = tint)
            }
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                NccText(text = title, style = NccFont.of(NccFont.Style.CardTitle, nlc, BkColor.ink))
                // With no rows, the notice appears under the title, and the separator and list
                // below are skipped.
                if (rows.isEmpty()) NccText(text = "Dati non ancora disponibili", style = nccFont(NccFont.Style.Meta, BkColor.muted))
            }
        }
        if (rows.isNotEmpty()) {
            NccSeparator()
            NccDividedColumn {
                rows.forEach { row -> item { RouteRow(tint, row, value(row), sub(row)) } }
            }
        }
    }
}

@Composable
private fun RouteRow(tint: Color, row: RouteStatRow, value: String, sub: String?) {
    val nlc = nccLayout()
    // Su verde e ambra il valore usa le varianti leggibili come testo; altrimenti la tinta della card.
    val valueColor = when (tint) {
        BkColor.ok -> NccColor.okInk
        BkColor.amber -> NccColor.amberText
        else -> tint
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = nlc.pick(14.dp, 16.dp, 18.dp), vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            NccText(text = insightsRouteText(row.fromName, row.toName), style = NccFont.of(NccFont.Style.RowTitle, nlc, BkColor.ink), maxLines = 2)
            if (sub != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    val capSize = NccFont.size(NccFont.Style.Caption, nlc)
                    // The icon is one dp larger than the numeric caption size; a caption size of
                    // 12 would give a 13.dp icon.
                    Icon(imageVector = NccIcons.calendar, contentDescription = null, modifier = Modifier.size((capSize + 1).dp), tint = BkColor.muted)
                    NccText(text = sub, style = nccFont(NccFont.Style.Caption, BkColor.muted))
                }
            }
        }
        // The zero-size spacer still gets the 12dp spacedBy gap on each side, so the text column
        // and the value end up 24dp apart.
        Spacer(Modifier.size(0.dp))
        // One step above the Meta size, bold, with tabular digits. No wrapping and a single line
        // keep the value intact, so the weighted column on the left shrinks instead.
        NccText(text = value, style = nccTextStyle(size = NccFont.size(NccFont.Style.Meta, nlc) + 1, weight = FontWeight.Bold, color = valueColor, tabular = true), softWrap = false, maxLines = 1)
    }
}
