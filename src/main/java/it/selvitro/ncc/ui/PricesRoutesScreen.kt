/*
 * Shows an operator's net route prices grouped by region and locality, and lets them add, edit,
 * suspend or reactivate routes and confirm or reject price proposals from the agent.
 * PricesRoutesScreen owns the state as MutableState holders and passes those same holders to load,
 * toggle, submit and decideProposal. Each of these calls NccApi and then runs load again, so the
 * route list is rebuilt from the server's answer instead of being patched locally. On every
 * recomposition, pure helpers turn the flat RouteRow list into sections: filteredPricing narrows
 * it by the search text, byLocalita groups rows by locality, and pricingRegionGroups files those
 * groups under regions found in the catalog's locations. load fetches pricing and catalog in
 * parallel and retries once when nothing is shown yet; on its first success it reopens the region
 * last expanded, read from the "ncc_pricing" preferences that toggleRegion writes.
 */
package it.selvitro.ncc.ui

import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.PricingUpsertBody
import it.selvitro.ncc.data.RouteEntry
import it.selvitro.ncc.data.RouteLocation
import it.selvitro.ncc.data.RouteRow
import java.text.Normalizer
import java.util.Locale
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
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.AgentProposal
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.RoutesResponse
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle
import kotlinx.coroutines.launch
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.draw.alpha
import it.selvitro.ncc.design.NccErrorState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Euro
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccSearchField
import it.selvitro.ncc.design.NccTwoPane
import it.selvitro.ncc.design.nccLayout
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.ui.platform.testTag
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccSectionTitle
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material3.Icon
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.ncc.design.NccAccordionCard
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.nccFont
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import it.selvitro.ncc.design.NccRadius
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccPriceChip
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import it.selvitro.ncc.design.NccCardTint
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccDims
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.ncc.design.NccServiceRules
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.NccSmallButton
import it.selvitro.ncc.design.NccSmallButtonStyle
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import it.selvitro.ncc.data.PricingToggleBody
import kotlinx.coroutines.CancellationException
import androidx.compose.material.icons.filled.Warning
import it.selvitro.ncc.design.NccCheckState
import it.selvitro.ncc.design.NccCheckboxMark
import it.selvitro.ncc.design.NccPickerField
import it.selvitro.ncc.design.NccTextField

/**
 * Label for rows and locations whose region is null or cannot be resolved. regionOrder sorts it
 * after every other label, and the loading placeholder opens a section by this same literal text.
 */
const val PRICING_OTHER_REGION = "Altre località"
/**
 * Two fake rows drawn at reduced opacity during the first load. "Napoli Aeroporto" appears twice,
 * so byLocalita picks it as hub and files the rows under Sorrento and Positano. No locations are
 * passed with them, so both resolve to PRICING_OTHER_REGION.
 */
private val PRICING_PLACEHOLDER = listOf(
    RouteRow("a", "Napoli Aeroporto", "b", "Sorrento", 100.0, 130.0, true, "approved"),
    RouteRow("a", "Napoli Aeroporto", "c", "Positano", 130.0, 160.0, true, "approved"),
)

/**
 * Builds locality groups in two passes: first count how often each place name appears at either
 * end of any row, then file every row under a key derived from the most frequent name. The result
 * is sorted case-insensitively by group name, and rows inside a group are sorted by their
 * concatenated from and to names, which is case-sensitive. An empty list gives a null hub and an
 * empty result.
 */
internal fun byLocalita(pairs: List<RouteRow>): List<LocalitaGroup> {
    // A row whose two ends carry the same name adds two to that name's count.
    val counts = HashMap<String, Int>()
    for (r in pairs) {
        counts[r.fromName] = (counts[r.fromName] ?: 0) + 1
        counts[r.toName] = (counts[r.toName] ?: 0) + 1
    }
    // The most frequent place is the hub; each route is grouped under its other end.
    val hub = counts.maxByOrNull { it.value }?.key
    val order = LinkedHashMap<String, MutableList<RouteRow>>()
    for (r in pairs) {
        // Trace with hub "Napoli Aeroporto": Napoli Aeroporto → Sorrento and Sorrento → Napoli
        // Aeroporto both get the key Sorrento, so both directions share one group. A row that does
        // not touch the hub is keyed by its toName. A row with the hub at both ends is keyed by
        // the hub itself.
        val key = when (hub) {
            r.toName -> if (r.fromName == hub) r.toName else r.fromName
            r.fromName -> if (r.toName == hub) r.fromName else r.toName
            else -> r.toName
        }
        // The LinkedHashMap collects rows per key in first-seen order, but the final sort by name
        // decides the order of the groups.
        order.getOrPut(key) { mutableListOf() }.add(r)
    }
    // Within a group, "Napoli AeroportoPositano" sorts before "Napoli AeroportoSorrento".
    // Uppercase letters sort before lowercase ones here, because this comparison is not
    // case-insensitive.
    return order.entries.map { (name, items) ->
        LocalitaGroup(name, items.sortedWith { a, b -> (a.fromName + a.toName).compareTo(b.fromName + b.toName) })
    }.sortedWith { a, b -> a.name.compareTo(b.name, ignoreCase = true) }
}

/** Lowercase + strip diacritics for tolerant matching. */
private fun foldSearch(text: String): String {
    // NFD splits an accented letter into its base letter plus a combining mark, and \p{Mn} strips
    // the marks, so "Città" becomes "citta". Lowercasing uses the device's default locale.
    val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
    return decomposed.replace("\\p{Mn}+".toRegex(), "").lowercase(Locale.getDefault())
}

internal fun filteredPricing(pairs: List<RouteRow>, query: String): List<RouteRow> {
    // The query is trimmed before folding, so surrounding spaces never block a match.
    val q = foldSearch(query.trim())
    // A blank or whitespace-only query returns the input list itself, unfiltered.
    if (q.isEmpty()) return pairs
    // Matches a substring of "toName fromName", both folded. For Napoli Aeroporto → Sorrento,
    // "sorr", "aeroporto" and "sorrento napoli" all match, but "napoli sorrento" does not, because
    // the destination comes first in the joined text.
    return pairs.filter { foldSearch("${it.toName} ${it.fromName}").contains(q) }
}

/**
 * Every location except the chosen origin, in input order, so a route can never start and end at
 * the same slug.
 */
internal fun destinationOptions(locations: List<RouteLocation>, fromSlug: String): List<RouteLocation> =
    locations.filter { it.slug != fromSlug }

/**
 * Rounds to cents first, then drops the decimals for whole euros. 120.0 gives "€120". 119.39999…
 * rounds to 119.4 and gives "€119.40". Locale.US keeps the dot as decimal separator whatever the
 * device locale.
 */
fun pricingEur(v: Double): String {
    val r = Math.round(v * 100.0) / 100.0
    return if (r % 1.0 == 0.0) "€${r.toInt()}" else "€${"%.2f".format(Locale.US, r)}"
}

/**
 * Plain number for prefilling an input, with no currency sign and no rounding step: 120.0 gives
 * "120" and 99.5 gives "99.50". Either string parses back through pricingParse to the same value.
 */
fun pricingPlain(v: Double): String =
    if (v % 1.0 == 0.0) v.toInt().toString() else "%.2f".format(Locale.US, v)

/**
 * Accepts a comma as decimal separator, so "12,5" gives 12.5. Blank, non-numeric, zero or negative
 * input gives null, which the form treats as no price for that vehicle. Every comma is replaced,
 * so "1,200,5" becomes "1.200.5" and fails to parse.
 */
fun pricingParse(s: String): Double? = s.trim().replace(",", ".").toDoubleOrNull()?.takeIf { it > 0 }

/**
 * True only in add mode, with both ends picked, when the catalog has no route with exactly this
 * origin and destination. Direction matters: a catalog entry B → A does not cover A → B. The
 * result drives the amber notice, the save button title and the last flag of the upsert body.
 */
fun pricingIsNewRoute(isEdit: Boolean, fromSlug: String, toSlug: String, routes: List<RouteEntry>): Boolean =
    !isEdit && fromSlug.isNotEmpty() && toSlug.isNotEmpty() &&
        (routes.isEmpty() || routes.none { it.fromSlug == fromSlug && it.toSlug == toSlug })

/**
 * Both ends must be set and different, and at least one vehicle price must parse as positive.
 * Sedan "120" with minivan "" passes; "0" with "" fails.
 */
fun pricingFormValid(fromSlug: String, toSlug: String, sedanNet: String, minivanNet: String): Boolean {
    if (fromSlug.isEmpty() || toSlug.isEmpty() || fromSlug == toSlug) return false
    return pricingParse(sedanNet) != null || pricingParse(minivanNet) != null
}

/**
 * Only the status "pending" gives the amber approval message. Any other value, including null,
 * gives the green "already live" message.
 */
fun saveToast(status: String?): BkToastData =
    if (status == "pending") BkToastData("Tratta inviata in approvazione", BkChipTone.Amber)
    else BkToastData("Prezzo aggiornato — è già live", BkChipTone.Ok)

/**
 * wasActive is the state before the toggle: a route that was active gets the suspended message.
 */
fun toggleToast(wasActive: Boolean): BkToastData =
    BkToastData(if (wasActive) "Tratta sospesa" else "Tratta attivata", BkChipTone.Ok)

/**
 * Edit mode is checked first. pricingIsNewRoute also returns false whenever isEdit is true, so a
 * route being edited never gets the approval title.
 */
fun pricingSaveButtonTitle(isEdit: Boolean, isNewRoute: Boolean): String = when {
    isEdit -> "Salva prezzo"
    isNewRoute -> "Invia in approvazione"
    else -> "Salva e pubblica"
}

/**
 * Same checkbox row in both modes; only the verb changes between create and update.
 */
fun pricingAlsoReturnTitle(isEdit: Boolean): String =
    if (isEdit) "Aggiorna anche il ritorno (stessi prezzi)" else "Crea anche il ritorno (stessi prezzi)"

/**
 * Builds the body positionally. Both prices go through pricingParse, so a blank field is sent as
 * null. The fifth and eighth arguments are sent as true or null, never false, and the sixth and
 * seventh are null.
 */
fun pricingUpsertBody(
    fromSlug: String,
    toSlug: String,
    sedanNet: String,
    minivanNet: String,
    alsoReturn: Boolean,
    isNewRoute: Boolean,
): PricingUpsertBody = PricingUpsertBody(
    fromSlug,
    toSlug,
    pricingParse(sedanNet),
    pricingParse(minivanNet),
    if (alsoReturn) true else null,
    null,
    null,
    if (isNewRoute) true else null,
)

/** Altre località last, the rest case-insensitive A→Z. */
private val regionOrder = Comparator<String> { a, b ->
    when {
        // Equality is tested first, so comparing the fallback label with itself yields 0 and the
        // comparator stays consistent. Trace: "Altre località", "Lazio" and "campania" sort as
        // campania, Lazio, Altre località.
        a == b -> 0
        a == PRICING_OTHER_REGION -> 1
        b == PRICING_OTHER_REGION -> -1
        else -> a.compareTo(b, ignoreCase = true)
    }
}

/**
 * Gives each locality group from byLocalita the region of its place and collects the groups per
 * region. Lookup goes by the place's slug first, then by the place's name, then falls back to
 * PRICING_OTHER_REGION. Regions come back in regionOrder, and localities inside a region keep
 * byLocalita's alphabetical order.
 */
fun pricingRegionGroups(pairs: List<RouteRow>, locations: List<RouteLocation>): List<PricingRegionGroup> {
    // If a slug appears twice in locations, the later entry's region wins. A stored null region is
    // kept as a value, and the lookup below passes it on to the name fallback.
    val regionBySlug = HashMap<String, String?>(locations.size, 1f)
    for (l in locations) regionBySlug[l.slug] = l.region
    val regionByName = HashMap<String, String?>()
    // putIfAbsent makes the first location with a given name win, which is the opposite of the
    // slug map above.
    for (l in locations) regionByName.putIfAbsent(l.name, l.region)
    val byRegion = LinkedHashMap<String, MutableList<LocalitaGroup>>()
    for (loc in byLocalita(pairs)) {
        val p = loc.pairs.firstOrNull()
        // The group's name equals one end of its first row, and that end supplies the slug. Trace:
        // group Sorrento, first row Napoli Aeroporto → Sorrento, so the slug is the row's toSlug.
        // A group keyed by neither end gets a null slug and goes straight to the name lookup.
        val locSlug = p?.let {
            when (loc.name) {
                it.toName -> it.toSlug
                it.fromName -> it.fromSlug
                else -> null
            }
        }
        // Three steps in order: slug map, name map, fallback label. A null region at any step
        // moves the lookup to the next one.
        val region = (locSlug?.let { regionBySlug[it] }) ?: regionByName[loc.name] ?: PRICING_OTHER_REGION
        byRegion.getOrPut(region) { mutableListOf() }.add(loc)
    }
    // Groups are built before sorting, so the LinkedHashMap's insertion order affects only ties,
    // and regionOrder has no ties between distinct labels.
    return byRegion.entries
        .map { (region, locs) -> PricingRegionGroup(region, locs) }
        .sortedWith { a, b -> regionOrder.compare(a.label, b.label) }
}

/** Remembered region if it still exists, else the first in order; null when empty. */
fun pricingRegionToRestore(regions: List<PricingRegionGroup>, lastRegion: String?): String? =
    if (lastRegion != null && regions.any { it.key == lastRegion }) lastRegion else regions.firstOrNull()?.key

/** Group locations by region, sections ordered by [regionOrder]. */
fun pricingLocationSections(locations: List<RouteLocation>): List<Pair<String, List<RouteLocation>>> {
    // Each location goes into its region's section in input order; a null region goes under
    // PRICING_OTHER_REGION.
    val map = LinkedHashMap<String, MutableList<RouteLocation>>()
    for (l in locations) map.getOrPut(l.region ?: PRICING_OTHER_REGION) { mutableListOf() }.add(l)
    // Sections are sorted by regionOrder; the order of locations inside a section is left as it
    // was.
    return map.toList()
        .sortedWith { a, b -> regionOrder.compare(a.first, b.first) }
}

/**
 * Only exactly 1 takes the singular, so 0 gives "0 tratte".
 */
internal fun trattaCountLabel(count: Int): String = if (count == 1) "$count tratta" else "$count tratte"

/**
 * Composes the price list, the toast, the proposal confirmation dialog and the editor sheet, all
 * over the state holders created here. searchToken is a trigger: each new value pushes
 * initialSearch into the search field once. isOnTop drives a silent reload when the screen returns
 * to the foreground.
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
    // Rows are null until the first successful load; pricesListItem uses that null to decide
    // between placeholder, error and content.
    val pairs by pairsState
    // Catalog response whose locations feed region lookup and the pickers, and whose routes tell
    // pricingIsNewRoute whether a pair already exists.
    val catalogState = remember { mutableStateOf<RoutesResponse?>(null) }
    val catalog by catalogState
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val sheetModeState = remember { mutableStateOf<PricingSheetMode?>(null) }
    var sheetMode by sheetModeState
    // Ids of rows with a toggle request in flight; each such row shows a spinner and ignores taps.
    val togglingIds = remember { mutableStateOf(setOf<String>()) }
    val toastState = remember { mutableStateOf<BkToastData?>(null) }
    var toast by toastState
    // rememberSaveable keeps the search text across configuration changes, as it does the
    // expansion sets and the restore flag below. Plain remember state is reloaded instead.
    val searchTextState = rememberSaveable { mutableStateOf(initialSearch) }
    var searchText by searchTextState
    // expandedZones holds locality names and expandedRegions holds region keys; a non-empty search
    // overrides both and shows everything open.
    val expandedZones = rememberSaveable { mutableStateOf(setOf<String>()) }
    val expandedRegions = rememberSaveable { mutableStateOf(setOf<String>()) }
    // Once true, load no longer reopens the stored region, so a user's collapsed regions stay
    // collapsed across reloads.
    val didRestoreRegion = rememberSaveable { mutableStateOf(false) }
    val ctx = LocalContext.current
    // This preferences file stores only "lastRegion", the key of the region the user last
    // expanded.
    val cachePrefs = ctx.getSharedPreferences("ncc_pricing", Context.MODE_PRIVATE)
    // Ogni nuovo searchToken applica initialSearch una sola volta al campo di ricerca.
    var appliedSearchToken by remember { mutableStateOf(searchToken) }
    // appliedSearchToken starts at the incoming token, so the first composition does not apply
    // initialSearch again; the saveable state is already seeded with it. An empty initialSearch
    // never clears what the user typed.
    LaunchedEffect(searchToken) {
        if (searchToken != appliedSearchToken) {
            appliedSearchToken = searchToken
            if (initialSearch.isNotEmpty()) searchText = initialSearch
        }
    }
    // Stays null until the first successful fetch; a failed fetch keeps the previous list.
    val proposals = remember { mutableStateOf<List<AgentProposal>?>(null) }
    // Id of the proposal whose decision request is in flight; decideProposal reads it as a guard,
    // and the matching card shows busy buttons.
    val confirmingProposal = remember { mutableStateOf<String?>(null) }
    // A non-null value opens the confirmation dialog; the Conferma button on a card only sets
    // this.
    val pendingProposalState = remember { mutableStateOf<AgentProposal?>(null) }
    var pendingProposal by pendingProposalState
    val scope = rememberCoroutineScope()

    // Primo caricamento: proposte in parallelo, poi le tratte (spinner solo se non ci sono dati).
    LaunchedEffect(Unit) {
        // Run as a child coroutine so a slow or failing proposals call neither delays nor breaks
        // the route load that follows.
        launch { loadProposals(api, proposals) }
        // pairs is null when the screen first enters composition, so this first call shows the
        // loading placeholder.
        load(cachePrefs, isLoading, api, pairsState, catalogState, errorMessage, didRestoreRegion, expandedRegions, pairs == null)
    }

    // Ricarica senza spinner solo quando la schermata torna in primo piano.
    var wasOnTop by remember { mutableStateOf(isOnTop) }
    // Reloads only on a change from not-on-top to on-top, and only if rows already exist;
    // otherwise the first load above covers it. wasOnTop is updated after the check, so
    // recompositions while staying on top do nothing.
    LaunchedEffect(isOnTop) {
        if (isOnTop && !wasOnTop && pairs != null) {
            load(cachePrefs, isLoading, api, pairsState, catalogState, errorMessage, didRestoreRegion, expandedRegions, false)
        }
        wasOnTop = isOnTop
    }

    // ── render ───────────────────────────────────────────────────────────────
    val list = pairs
    Box(Modifier.fillMaxSize()) {
        NccPage(
            onRefresh = if (list != null) {
                { load(cachePrefs, isLoading, api, pairsState, catalogState, errorMessage, didRestoreRegion, expandedRegions, false) }
            } else {
                null
            },
            contentPadding = contentPadding,
            header = { NccPushHeader("Prezzi e tratte", onBack) },
        ) {
            // The whole screen is one lazy item, so region and locality sections are laid out
            // inside it rather than as separate lazy items.
            item("content") {
                // Every holder is passed as a MutableState rather than a value, so callbacks deep
                // in the tree can write the same state this screen reads.
                pricesListItem(
                    list, searchTextState, expandedZones, expandedRegions, cachePrefs, scope, api,
                    didRestoreRegion, onOpenBatch, proposals, confirmingProposal, catalogState, togglingIds,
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
    // The dialog text repeats route and total price, so confirming cannot happen without the
    // customer price on screen.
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
                    "${proposal.fromName} → ${proposal.toName} a ${proposalEuro(proposal.priceTotal)}. " +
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

private fun readRoutes(state: MutableState<List<RouteRow>?>): List<RouteRow>? = state.value
private fun readResponse(state: MutableState<RoutesResponse?>): RoutesResponse? = state.value
private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readErrorText(state: MutableState<String?>): String? = state.value
private fun readSheetMode(state: MutableState<PricingSheetMode>): PricingSheetMode = state.value
private fun readFilters(state: MutableState<Set<String>>): Set<String> = state.value
private fun readToast(state: MutableState<BkToastData?>): BkToastData? = state.value
private fun readSearch(state: MutableState<String>): String = state.value
private fun readHidden(state: MutableState<Set<String>>): Set<String> = state.value
private fun readSelected(state: MutableState<Set<String>>): Set<String> = state.value
private fun readRestored(state: MutableState<Boolean>): Boolean = state.value
private fun setRestored(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readIndex(state: MutableState<Int>): Int = state.value
private fun setIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun readProposals(state: MutableState<List<AgentProposal>>): List<AgentProposal> = state.value
private fun readNote(state: MutableState<String?>): String? = state.value
private fun readProposal(state: MutableState<AgentProposal?>): AgentProposal? = state.value

// Fetches prices and routes in parallel. When a first attempt fails and no routes are
// loaded yet, it waits and retries once; otherwise the error message is shown.
internal suspend fun load(
    prefs: SharedPreferences,
    loading: MutableState<Boolean>,
    api: NccApi,
    routes: MutableState<List<RouteRow>?>,
    response: MutableState<RoutesResponse?>,
    errorText: MutableState<String?>,
    restoredRegions: MutableState<Boolean>,
    expandedRegions: MutableState<Set<String>>,
    isFirstLoad: Boolean,
    isRetry: Boolean = false,
) {
    // Only the first load sets the spinner; refreshes leave the current rows visible while the
    // requests run.
    if (isFirstLoad) setLoading(loading, true)
    try {
        // Inside coroutineScope, a failure of either request cancels the other and rethrows, so
        // rows and catalog are always updated together or not at all.
        val (nextRoutes, nextResponse) = coroutineScope {
            val pricingRequest = async { api.pricing() }
            val routesRequest = async { api.routes() }
            // The pricing call supplies the rows and the routes call supplies the catalog with
            // locations and known routes.
            pricingRequest.await().pairs to routesRequest.await()
        }
        // Replaces the whole row list with the server's answer.
        routes.applyMergeRows(nextRoutes)
        response.applyRoutesResponse(nextResponse)
        // A successful load clears any earlier error text.
        setError(errorText, null)

        // Runs once per saved restore flag; later reloads keep whatever the user expanded or
        // collapsed.
        if (!readRestored(restoredRegions)) {
            setRestored(restoredRegions, true)
            val region = prefs.getString("lastRegion", null)
            // Groups are computed from all rows, not the search-filtered ones. A stored region
            // that no longer exists falls back to the first region in sort order. The result is
            // added to the set, so regions that are already open stay open.
            pricingRegionToRestore(pricingRegionGroups(nextRoutes, nextResponse.locations), region)
                ?.let { expandedRegions.setExpandedRegions(readSelected(expandedRegions) + it) }
        }
        // Cleared here as well as in the failure path, since the success path has no finally
        // block.
        setLoading(loading, false)
    } catch (error: CancellationException) {
        // Cancellation is rethrown before the generic handler, so leaving the screen triggers
        // neither a retry nor an error message.
        throw error
    } catch (error: Exception) {
        // The retry happens only when nothing is on screen yet and this is not already the retry.
        // A failed refresh with rows loaded goes straight to the error text.
        if (!isRetry && readRoutes(routes) == null) {
            // Waits 1.5 seconds before the single retry; isFirstLoad is passed along so the
            // spinner stays on.
            delay(1500)
            load(
                prefs,
                loading,
                api,
                routes,
                response,
                errorText,
                restoredRegions,
                expandedRegions,
                isFirstLoad,
                isRetry = true,
            )
            // The retry has already set state on its own success or failure, so this call must not
            // also set the error.
            return
        }
        // With rows already present, pricesListItem keeps showing them and this text is not
        // rendered; it appears only in the error state.
        setError(errorText, error.message ?: "Errore di caricamento.")
        setLoading(loading, false)
    }
}

/**
 * Sends a confirm or reject decision for one proposal and updates the screen state from the
 * outcome. decidingProposal holds a single id, so a second decision started before the first ends
 * is not sent.
 */
private fun decideProposal(
    scope: CoroutineScope,
    api: NccApi,
    decidingProposal: androidx.compose.runtime.MutableState<String?>,
    proposals: androidx.compose.runtime.MutableState<List<AgentProposal>?>,
    toast: androidx.compose.runtime.MutableState<BkToastData?>,
    preferences: android.content.SharedPreferences,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    pairs: androidx.compose.runtime.MutableState<List<RouteRow>?>,
    catalog: androidx.compose.runtime.MutableState<RoutesResponse?>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    didRestoreRegion: androidx.compose.runtime.MutableState<Boolean>,
    expandedRegions: androidx.compose.runtime.MutableState<Set<String>>,
    proposal: AgentProposal,
    confirm: Boolean,
) {
    // A second decision, on this or any other proposal, is dropped while one is running.
    if (decidingProposal.value != null) return
    decidingProposal.value = proposal.id
    scope.launch {
        try {
            api.decideAgentProposal(id = proposal.id, confirm = confirm)
            // The decided proposal is removed locally; the proposal list is not fetched again.
            proposals.value = proposals.value?.filterNot { it.id == proposal.id }
            toast.value = BkToastData(
                message = if (confirm) {
                    "Tratta confermata: il prezzo è online."
                } else {
                    "Proposta rifiutata."
                },
                tone = if (confirm) BkChipTone.Ok else BkChipTone.Neutral,
            )
            // Only a confirmation changes prices, so only a confirmation reloads the route list.
            if (confirm) {
                load(preferences, isLoading, api, pairs, catalog, errorMessage, didRestoreRegion, expandedRegions, false)
            }
        } catch (exception: Exception) {
            // On failure the proposal stays in the list and can be decided again.
            toast.value = BkToastData(
                message = exception.message ?: "Operazione non riuscita",
                tone = BkChipTone.Danger,
            )
        } finally {
            // Cleared in finally so the buttons become usable again after both success and
            // failure.
            decidingProposal.value = null
        }
    }
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Picks one of three states in order: loaded rows win even while a load is running, so a refresh
 * never replaces the list with the placeholder. Next comes the placeholder while the first load
 * runs, and last the error state.
 */
@Composable
private fun LazyItemScope.pricesListItem(
    pairs: List<RouteRow>?,
    searchQuery: MutableState<String>,
    expandedZones: MutableState<Set<String>>,
    expandedRegions: MutableState<Set<String>>,
    preferences: SharedPreferences,
    scope: CoroutineScope,
    api: NccApi,
    didRestoreRegion: MutableState<Boolean>,
    onOpenBatch: () -> Unit,
    proposals: MutableState<List<AgentProposal>?>,
    decidingProposal: MutableState<String?>,
    catalog: MutableState<RoutesResponse?>,
    togglingIds: MutableState<Set<String>>,
    sheetMode: MutableState<PricingSheetMode?>,
    isLoading: MutableState<Boolean>,
    pairsState: MutableState<List<RouteRow>?>,
    errorMessage: MutableState<String?>,
    toast: MutableState<BkToastData?>,
    pendingProposal: MutableState<AgentProposal?>,
) = when {
    // The callbacks adapt the screen's holders to the plain lambdas PricesContent expects.
    pairs != null -> {
        // Rejection is sent straight away, while review only stores the proposal in
        // pendingProposal. routeToggleHandler runs during composition, and its result is passed
        // as onToggle.
        PricesContent(
            pairs = pairs,
            searchText = searchQuery.value,
            onSearch = { searchQuery.value = it },
            expandedZones = expandedZones.value,
            onToggleZone = { region ->
                expandedZones.value = if (expandedZones.value.contains(region)) {
                    // Tapping an open locality removes its name, which collapses it.
                    expandedZones.value - region
                } else {
                    // Tapping a closed locality adds its name; locality expansion, unlike regions,
                    // is not written to preferences.
                    expandedZones.value + region
                }
            },
            locations = catalog.value?.locations.orEmpty(),
            expandedRegions = expandedRegions.value,
            onToggleRegion = { toggleRegion(preferences, expandedRegions, it) },
            togglingIds = togglingIds.value,
            onAdd = { sheetMode.value = PricingSheetMode.Add },
            onEdit = { row ->
                sheetMode.value = PricingSheetMode.Edit(row)
            },
            onToggle = routeToggleHandler(
                scope,
                api,
                togglingIds,
                preferences,
                isLoading,
                pairsState,
                catalog,
                errorMessage,
                didRestoreRegion,
                expandedRegions,
                toast,
            ),
            proposals = proposals.value.orEmpty(),
            decidingProposal = decidingProposal.value,
            onConfirmProposal = { proposal ->
                pendingProposal.value = proposal
            },
            onRejectProposal = { proposal ->
                decideProposal(
                    scope = scope,
                    api = api,
                    decidingProposal = decidingProposal,
                    proposals = proposals,
                    toast = toast,
                    preferences = preferences,
                    isLoading = isLoading,
                    pairs = pairsState,
                    catalog = catalog,
                    errorMessage = errorMessage,
                    didRestoreRegion = didRestoreRegion,
                    expandedRegions = expandedRegions,
                    proposal = proposal,
                    confirm = false,
                )
            },
            onOpenBatch = onOpenBatch,
        )
    }
    // The placeholder rows get null callbacks, and with the reduced alpha the shimmer stays
    // visible but not interactive.
    isLoading.value -> {
        // Shimmer: use the same PricesContent composable with placeholder data (no hardcoded UI).
        PricesContent(
            pairs = PRICING_PLACEHOLDER,
            searchText = "",
            onSearch = {},
            expandedZones = emptySet(),
            onToggleZone = {},
            locations = emptyList(),
            expandedRegions = setOf("Altre località"),
            onToggleRegion = {},
            togglingIds = emptySet(),
            onAdd = null,
            onEdit = null,
            onToggle = null,
            modifier = Modifier.alpha(0.4f),
        )
    }
    else -> {
        // Reached only when pairs is null and nothing is loading. Retry calls load with the
        // spinner shown.
        NccErrorState(
            title = "Impossibile caricare il listino",
            message = errorMessage.value,
            onRetry = {
                load(preferences, isLoading, api, pairsState, catalog, errorMessage, didRestoreRegion, expandedRegions, true)
            },
            modifier = Modifier.padding(top = 40.dp),
        )
    }
}

/**
 * Flips one region key in the expanded set; only expanding updates the stored last region.
 */
private fun toggleRegion(preferences: SharedPreferences, state: MutableState<Set<String>>, key: String) {
        // Collapsing leaves "lastRegion" as it was, so a later restore can reopen a region the
        // user collapsed.
        if (readSelected(state).contains(key)) state.setExpandedRegions(readSelected(state) - key)
        else {
            state.setExpandedRegions(readSelected(state) + key)
            // apply writes asynchronously. load reads this key only while the restore flag is
            // false, so the value takes effect on a new saved state, not on the next refresh.
            preferences.edit().putString("lastRegion", key).apply()
        }
    }
/**
 * Handler for the dialog's confirm button; it hands the decision to decideProposal with confirm
 * set to true.
 */
private fun confirmProposal(
    proposal: AgentProposal,
    decidingState: MutableState<AgentProposal?>,
    scope: CoroutineScope,
    api: NccApi,
    decidingProposal: MutableState<String?>,
    proposals: MutableState<List<AgentProposal>?>,
    toast: MutableState<BkToastData?>,
    preferences: SharedPreferences,
    isLoading: MutableState<Boolean>,
    pairs: MutableState<List<RouteRow>?>,
    catalog: MutableState<RoutesResponse?>,
    errorMessage: MutableState<String?>,
    didRestoreRegion: MutableState<Boolean>,
    expandedRegions: MutableState<Set<String>>,
) {
        // The dialog is cleared first, so it closes even when decideProposal returns early because
        // another decision is running.
        decidingState.setSelectedProposal(null)
        decideProposal(scope, api, decidingProposal, proposals, toast, preferences, isLoading, pairs, catalog, errorMessage, didRestoreRegion, expandedRegions, proposal, true)
    }
/**
 * Lays out the header, proposals, batch entry and route sections in one of two forms: two panes on
 * wide layouts, one column otherwise. Region groups are rebuilt from the filtered rows on each
 * call, so the counts in headers reflect only matches.
 */
@Composable
private fun PricesContent(
    pairs: List<RouteRow>, searchText: String, onSearch: (String) -> Unit,
    expandedZones: Set<String>, onToggleZone: (String) -> Unit,
    locations: List<RouteLocation>, expandedRegions: Set<String>,
    onToggleRegion: (String) -> Unit, togglingIds: Set<String>,
    onAdd: (() -> Unit)?, onEdit: ((RouteRow) -> Unit)?, onToggle: ((RouteRow) -> Unit)?,
    modifier: Modifier = Modifier,
    proposals: List<AgentProposal> = emptyList(), decidingProposal: String? = null,
    onConfirmProposal: (AgentProposal) -> Unit = {}, onRejectProposal: (AgentProposal) -> Unit = {},
    onOpenBatch: (() -> Unit)? = null
) {
    // "Wide" is compared by ordering, so any layout class at or above NccLayoutClass.Wide gets two
    // panes.
    val wide = nccLayout() >= NccLayoutClass.Wide
    // The left pane takes 36 percent of the width and the right pane the rest.
    if (wide) NccTwoPane(modifier, leadingFraction = 0.36f, spacing = 24.dp,
        left = {
            Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
                // The proposals card is omitted when the list is empty rather than shown empty.
                HeaderRow(wide, onAdd); if (proposals.isNotEmpty()) AgentProposalsCard(proposals, decidingProposal, wide, onConfirmProposal, onRejectProposal)
                // In the wide layout the footer sits under the header pane
                BatchEntryCard(onOpenBatch); if (wide && pairs.isNotEmpty()) FooterNote()
            }
        },
        right = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                // The empty state refers to all rows, before search; a search with no hits gets
                // the message below instead.
                if (pairs.isEmpty()) NccEmptyState(Icons.Outlined.Euro, "Nessuna tratta ancora",
                    Modifier.padding(top = if (wide) 40.dp else 8.dp),
                    "Aggiungi la tua prima tratta col pulsante qui sopra: imposti il netto e il prezzo cliente si calcola da solo.")
                else {
                    // The search field appears only when there is at least one row.
                    NccSearchField("Cerca località…", searchText, onSearch, Modifier, "pricing-search")
                    // Filtering runs before grouping, so regions and localities without matches
                    // disappear entirely.
                    val filtered = filteredPricing(pairs, searchText)
                    if (filtered.isEmpty()) NccEmptyState(NccIcons.magnifyingglass, "Nessuna tratta trovata", message = "Prova con un altro nome di località.")
                    else Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                        // While searching, every region is drawn open regardless of
                        // expandedRegions.
                        pricingRegionGroups(filtered, locations).forEach { g ->
                            val open = searchText.isNotEmpty() || g.key in expandedRegions
                            // The header tap reports the group's key, the same value
                            // pricingRegionToRestore looks up.
                            RegionSection(g, open, { regionClick(onToggleRegion, g) }) {
                                // The search text is passed along so localities can be forced open
                                // too.
                                PricesContentLocalita(g, searchText, expandedZones, togglingIds, onToggleZone, onEdit, onToggle)
                            }
                        }
                    }
                    // In the two-pane form the footer sits under the left pane instead.
                    if (!wide) FooterNote()
                }
            }
        })
    else Column(modifier, verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
        // Single-column form: the same sequence as the two-pane form, stacked top to bottom.
        HeaderRow(wide, onAdd)
        // Hidden when there are no proposals; the placeholder state passes none.
        if (proposals.isNotEmpty()) AgentProposalsCard(proposals, decidingProposal, wide, onConfirmProposal, onRejectProposal)
        // The placeholder state passes no onOpenBatch, so its batch row gets a null click.
        BatchEntryCard(onOpenBatch)
        if (wide && pairs.isNotEmpty()) FooterNote()

        // Shown when there are no rows at all, before any search.
        if (pairs.isEmpty()) {
            NccEmptyState(Icons.Outlined.Euro, title = "Nessuna tratta ancora",
                message = "Aggiungi la tua prima tratta col pulsante qui sopra: imposti il netto e il prezzo cliente si calcola da solo.",
                modifier = Modifier.padding(top = if (wide) 40.dp else 8.dp))
        } else {
            // Shown only when rows exist, as in the two-pane form.
            NccSearchField("Cerca località…", searchText, onSearch, Modifier, "pricing-search")

            // Filtered here and grouped below, so regions without matches vanish.
            val filtered = filteredPricing(pairs, searchText)
            // Distinguishes "search matched nothing" from the empty list above.
            if (filtered.isEmpty()) {
                NccEmptyState(NccIcons.magnifyingglass, "Nessuna tratta trovata", message = "Prova con un altro nome di località.")
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    // Region order comes from regionOrder, with PRICING_OTHER_REGION last.
                    pricingRegionGroups(filtered, locations).forEach { g ->
                        val open = searchText.isNotEmpty() || g.key in expandedRegions
                        // Same wiring as the two-pane form: the header reports the group key.
                        RegionSection(g, open, { regionClick(onToggleRegion, g) }) {
                            PricesContentLocalita(g, searchText, expandedZones, togglingIds, onToggleZone, onEdit, onToggle)
                        }
                    }
                }
            }
            // The footer closes the list only in the single-column form.
            if (!wide) FooterNote()
        }
    }
}

/**
 * Adapts a key-taking callback to the no-argument header tap of one group.
 */
private fun regionClick(onRegionClick: (String) -> Unit, group: PricingRegionGroup) {
    onRegionClick(group.key)
}

@Composable
private fun PricesContentLocalita(
    group: PricingRegionGroup,
    query: String,
    expandedZones: Set<String>,
    togglingIds: Set<String>,
    onLocalitaClick: (String) -> Unit,
    onRouteClick: ((RouteRow) -> Unit)?,
    onRouteAction: ((RouteRow) -> Unit)?,
) {
    // Localities arrive already sorted by name from byLocalita.
    for (localita in group.localita) {
        // While a search query is non-empty, every località counts as selected, whatever
        // expandedZones holds, so matches are never hidden behind a collapsed section.
        val selected = query.isNotEmpty() || localita.name in expandedZones
        // Remembered per callback and locality, so the header lambda keeps its identity across
        // recompositions until either input changes.
        val onToggle = remember(onLocalitaClick, localita) {
            { onLocalitaClick(localita.name) }
        }
        // Each section receives its own open flag and the shared set of rows being toggled.
        LocalitaSection(
            group = localita,
            isOpen = selected,
            togglingIds = togglingIds,
            onToggleZone = onToggle,
            onEdit = onRouteClick,
            onToggle = onRouteAction,
        )
    }
}

// ============================================================================
// Small building blocks
// ============================================================================

@Composable
private fun FooterNote() {
    // The factor stated here matches PRICING_GROSS_FACTOR, the factor the editor uses for its
    // gross hints.
    NccNotice(
        tone = NccNoticeTone.Info,
        icon = Icons.Outlined.Info,
        text = "Il prezzo cliente = netto × 1,2. Le modifiche vanno subito sul sito.",
    )
}

@Composable
private fun HeaderRow(
    twoPane: Boolean,
    onAdd: (() -> Unit)?,
) {
    val layout = nccLayout()
    // With a null onAdd, as in the loading placeholder, the button still renders but does nothing.
    val clickAdd = onAdd ?: {}
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        NccSectionTitle(text = "Le tue tratte")
        // Two-pane layouts get the filled azure style; the other two branches differ only in icon
        // and width.
        if (twoPane == true) {
            NccButton(
                title = "Aggiungi tratta",
                onClick = clickAdd,
                style = NccButtonStyle.Azure,
                icon = NccIcons.plus,
                testTag = "pricing-add-route",
            )
        } else if (layout == NccLayoutClass.Compact) {
            // Compact single-column: outline style with its natural width.
            NccButton(
                title = "Aggiungi tratta",
                onClick = clickAdd,
                style = NccButtonStyle.Outline,
                icon = Icons.Filled.AddCircleOutline,
                testTag = "pricing-add-route",
            )
        } else {
            // Non-compact single column: outline style fixed at 260 dp.
            NccButton(
                title = "Aggiungi tratta",
                onClick = clickAdd,
                style = NccButtonStyle.Outline,
                modifier = Modifier.width(260.dp),
                icon = NccIcons.plus,
                testTag = "pricing-add-route",
            )
        }
    }
}

/**
 * The batch-entry card: "Nuovo listino a gruppi". A [NccCard] hosting an
 * [NccListRow] with a bare azure `layers` leading, the title and a body line,
 * a trailing chevron, and a full-row tap routed to [onClick].
 *
 * testTag `"pricing-batch-open"` pins it structurally.
 */
@Composable
private fun BatchEntryCard(onClick: (() -> Unit)?) {
    NccCard(
        modifier = Modifier.testTag("pricing-batch-open"),
        0.dp,
    ) {
        // A null onClick, as in the placeholder, is passed on unchanged to the row.
        NccListRow(
            leading = NccLeading.BareIcon(
                icon = Icons.Outlined.Layers,
                color = BkColor.azure,
            ),
            title = "Nuovo listino a gruppi",
            subtitle = "Prezzo unico per molte tratte insieme",
            chevron = true,
            onClick = onClick,
        )
    }
}

/**
 * A collapsible pricing region: a header row (pin icon, label, bullet and trip count)
 * and the region's body content.
 */
@Composable
private fun RegionSection(
    region: PricingRegionGroup,
    isOpen: Boolean,
    onToggleRegion: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The layout class is read once and drives the icon, the font sizes and the body padding.
    val nlc = nccLayout()
    NccAccordionCard(
        expanded = isOpen,
        onToggle = onToggleRegion,
        testTag = "pricing-region-toggle",
        header = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The pin icon is dropped on compact layouts to save width; elsewhere it is 3 dp
                // larger than the body font size.
                if (nlc != NccLayoutClass.Compact) {
                    Icon(
                        imageVector = Icons.Filled.PinDrop,
                        contentDescription = null,
                        modifier = Modifier.size((NccFont.size(NccFont.Style.Body, nlc) + 3).dp),
                        tint = BkColor.azure,
                    )
                }
                NccText(
                    text = region.label,
                    style = nccTextStyle(
                        size = NccFont.size(NccFont.Style.RowTitle, nlc) + 1f,
                        weight = FontWeight.Bold,
                        color = BkColor.ink,
                    ),
                )
                NccText("\u00B7", style = nccFont(NccFont.Style.Meta, BkColor.faint))
                // The count is the region's own count value, not the number of localities.
                NccText(
                    text = trattaCountLabel(region.count),
                    style = nccTextStyle(
                        size = NccFont.size(NccFont.Style.Meta, nlc) + 1f,
                        weight = FontWeight.Medium,
                        color = BkColor.muted,
                    ),
                )
            }
        },
    ) {
        // content is the list of locality sections that the caller provides.
        Column(
            modifier = Modifier.padding(nlc.pick(10.dp, 12.dp, 14.dp)),
            verticalArrangement = Arrangement.spacedBy(nlc.pick(10.dp, 10.dp, 8.dp)),
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

// Expandable section that lists the routes of one locality and lets each route be
// toggled or edited.
@Composable
private fun LocalitaSection(
    group: LocalitaGroup,
    isOpen: Boolean,
    togglingIds: Set<String>,
    onToggleZone: () -> Unit,
    onEdit: ((RouteRow) -> Unit)?,
    onToggle: ((RouteRow) -> Unit)?,
) {
    // Row lambdas are wrapped only when the callbacks exist, so placeholder rows stay
    // non-interactive.
    val layout = nccLayout()
    NccAccordionCard(
        expanded = isOpen,
        testTag = "pricing-localita-toggle",
        onToggle = onToggleZone,
        header = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NccText(
                    group.name,
                    style = nccTextStyle(
                        NccFont.size(NccFont.Style.RowTitle, layout),
                        FontWeight.Bold, BkColor.ink,
                    ),
                )
                NccText("·", style = nccFont(NccFont.Style.Meta, BkColor.faint))
                // The count here is the rows in this locality, which may be fewer than the region
                // total while a search is active.
                NccText(trattaCountLabel(group.pairs.size),
                    style = nccFont(NccFont.Style.Meta, BkColor.muted))
            }
        },
        content = {
            Column(
                Modifier.padding(layout.pick(10.dp, 12.dp, 12.dp)),
                verticalArrangement = Arrangement.spacedBy(layout.pick(8.dp, 8.dp, 6.dp)),
            ) {
                // Rows keep the order byLocalita gave them.
                for (row in group.pairs) {
                    // busy is true while this row's id is in the toggling set. Each row callback
                    // is remembered per callback and row, so a row's lambda changes only when one
                    // of those changes.
                    PricingRow(
                        row,
                        row.id in togglingIds,
                        onEdit?.let { cb -> remember(cb, row) { { cb(row) } } },
                        onToggle?.let { cb -> remember(cb, row) { { cb(row) } } },
                    )
                }
            }
        },
    )
}

// Card for one route: tile, title, prices, active toggle and approval pill,
// laid out for the current screen size.
@Composable
private fun PricingRow(
    row: RouteRow,
    busy: Boolean,
    onEdit: (() -> Unit)?,
    onToggle: (() -> Unit)?,
) {
    // Lays out one route either stacked for compact screens or as a single row elsewhere. The
    // whole card is the edit target only when an edit callback exists.
    val layout = nccLayout()
    val shape = RoundedCornerShape(NccRadius.tile)
    // The non-null assertion in the click modifier depends on this flag, since clickable is added
    // only when onEdit is non-null.
    val clickable = onEdit != null
    // On a compact screen the row stacks: title on top, prices and toggle below.
    val compactRow = layout == NccLayoutClass.Compact
    // Same two statuses ApprovalPill draws; any other status shows no pill and takes no space.
    val needsApprovalPill = row.approvalStatus == "pending" || row.approvalStatus == "rejected"
    val padH = layout.pick(10.dp, 14.dp, 14.dp)
    val padV = layout.pick(10.dp, 10.dp, 9.dp)
    // 42 dp is the 32 dp tile plus the 10 dp gap in the title row, so the indented lines start
    // under the route title.
    val indent = 42.dp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .then(if (clickable) Modifier.clickable(role = Role.Button, onClick = onEdit!!) else Modifier)
            .testTag("pricing-row")
            .padding(horizontal = padH, vertical = padV),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Compact layout: title row first, then prices and toggle, then the pill, all indented
        // under the title.
        if (compactRow) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RouteTile()
                RouteTitle(row, Modifier.weight(1f))
                RowChevron()
            }
            Row(
                modifier = Modifier.padding(start = indent),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null price still renders a chip, and NccPriceChip receives null as its amount
                // text.
                PricingChip("Berlina", row.sedanNet)
                PricingChip("Minivan", row.minivanNet)
                // The weighted spacer pushes the toggle to the right edge and keeps at least 6 dp
                // before it.
                Spacer(Modifier.weight(1f).widthIn(min = 6.dp))
                // The toggle has its own click target, separate from the card's edit click.
                ActiveToggle(row.active, busy, onToggle)
            }
            // The pill gets its own indented line on compact layouts.
            if (needsApprovalPill) {
                Box(modifier = Modifier.padding(start = indent)) { ApprovalPill(row) }
            }
        } else {
            // Wider layouts: tile, title with pill, prices, toggle and chevron on one line.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RouteTile()
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    RouteTitle(row)
                    // The pill sits under the title instead of on its own line.
                    if (needsApprovalPill) {
                        ApprovalPill(row)
                    }
                }
                PricingChip("Berlina", row.sedanNet)
                PricingChip("Minivan", row.minivanNet)
                // The toggle is placed before the chevron so the card edge stays the edit
                // affordance.
                ActiveToggle(row.active, busy, onToggle)
                RowChevron()
            }
        }
    }
}

@Composable private fun RouteTile() {
    val layout = nccLayout()
    // 32 dp tile, the size the 42 dp row indent is built on.
    Box(Modifier.size(32.dp).background(BkColor.azure.copy(alpha = 0.08f), RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.DirectionsCar, null, Modifier.size(layout.pick(17.dp, 18.dp, 19.dp)), tint = BkColor.azure)
    }
}

// Origin in bold, then a smaller arrow and destination one point below the row title size.
@Composable private fun RouteTitle(row: RouteRow, modifier: Modifier = Modifier) {
    // The arrow and destination are drawn one size step below the origin.
    val size = NccFont.size(NccFont.Style.RowTitle, nccLayout())
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = BkColor.ink, fontWeight = FontWeight.Bold)) { append(row.fromName) }
        withStyle(SpanStyle(color = BkColor.muted, fontSize = nccTextStyle(size - 1).fontSize)) { append(" → ") }
        withStyle(SpanStyle(color = BkColor.ink.copy(alpha = 0.8f), fontSize = nccTextStyle(size - 1).fontSize, fontWeight = FontWeight.Medium)) { append(row.toName) }
    }
    NccText(text, modifier = modifier, style = nccTextStyle(size))
}

/**
 * Draws only for "pending" and "rejected"; any other status draws nothing.
 */
@Composable private fun ApprovalPill(row: RouteRow) {
    when (row.approvalStatus) {
        "pending" -> NccPill("in approvazione", BkChipTone.Amber)
        "rejected" -> NccPill("rifiutata", BkChipTone.Danger)
        else -> {}
    }
}

@Composable private fun RowChevron() {
    Icon(NccIcons.chevronRight, null, Modifier.size(18.dp), tint = BkColor.faint)
}

/**
 * The chip is stacked on compact layouts; a null net price is passed as a null amount.
 */
@Composable private fun PricingChip(label: String, net: Double?) {
    NccPriceChip(label, net?.let { pricingEur(it) }, stacked = nccLayout() == NccLayoutClass.Compact)
}

// Pill toggle showing whether a price is active or suspended; shows a spinner while busy.
@Composable
private fun ActiveToggle(
    active: Boolean,
    busy: Boolean,
    onToggle: (() -> Unit)?,
) {
    // Shows green with a dot when active and muted when suspended. The dot becomes a spinner while
    // busy.
    val nlc = nccLayout()
    // One tint drives the background at 12 percent alpha, the dot and the spinner.
    val tint = if (active) BkColor.ok else BkColor.faint
    // No click is attached when onToggle is null, and clicks are disabled while busy, so a second
    // request cannot start for a row in flight.
    Row(
        modifier = Modifier
            .heightIn(min = nlc.pick(compact = 30.dp, regular = 32.dp, wide = 32.dp))
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.12f), CircleShape)
            .then(
                if (onToggle != null)
                    Modifier.clickable(enabled = !busy, role = Role.Switch, onClick = onToggle)
                else Modifier,
            )
            .semantics(mergeDescendants = false) { selected = active }
            .testTag("pricing-toggle")
            .padding(
                horizontal = nlc.pick(compact = 10.dp, regular = 11.dp, wide = 12.dp),
                vertical = 0.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner and the dot have nearly the same size, so the label does not shift when busy
        // changes.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(10.dp),
                color = tint,
                strokeWidth = 1.5.dp,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(tint, CircleShape),
            )
        }
        NccText(
            text = if (active) "Attiva" else "Sospesa",
            softWrap = false,
            maxLines = 1,
            style = nccTextStyle(
                size = NccFont.size(NccFont.Style.Pill, nlc),
                weight = FontWeight.SemiBold,
                color = if (active) NccColor.OkInk else BkColor.muted,
            ),
        )
    }
}

/**
 * Proposta dell'agent come card, con i pulsanti «Conferma» e rifiuto.
 * Layout responsivo: due strati con twoPane, riga con pulsanti impilati su
 * compact, riga singola con la tariffa negli altri casi.
 */
@Composable
private fun ProposalCard(
    proposal: AgentProposal,
    busy: Boolean,
    twoPane: Boolean,
    onConfirm: () -> Unit,
    onReject: () -> Unit,
) {
    // The layout class and twoPane choose among three card layouts; the confirm and reject
    // callbacks come from the caller.
    val lc = nccLayout()
    val shape = RoundedCornerShape(NccRadius.tile)
    val cardModifier = Modifier
        .fillMaxWidth()
        .background(BkColor.card, shape)
        .border(1.dp, BkColor.amber.copy(alpha = 0.25f), shape)
        .padding(lc.pick(12.dp, 14.dp, 16.dp))
    Box(modifier = cardModifier) {
        // twoPane is checked before the layout class, so a wide two-pane screen always gets the
        // stacked form.
        when {
            // Due strati: dettaglio sopra, pulsanti azione sotto.
            twoPane -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The price is shown inside the text block here and in the compact form.
                ProposalText(proposal, true)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ProposalButtons(
                        proposal = proposal,
                        busy = busy,
                        onConfirm = onConfirm,
                        onReject = onReject,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Compact — icona / dettaglio / pulsanti impilati.
            lc == NccLayoutClass.Compact -> Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProposalTile()
                // The weighted text takes the space left next to the 96 dp button column.
                ProposalText(proposal, true, modifier = Modifier.weight(1f))
                Column(modifier = Modifier.width(96.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ProposalButtons(
                        proposal = proposal,
                        busy = busy,
                        onConfirm = onConfirm,
                        onReject = onReject,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // Riga singola: icona, dettaglio, tariffa e pulsanti affiancati.
            else -> Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProposalTile()
                // In the single-row form the price is drawn separately, so the text block leaves
                // it out.
                ProposalText(proposal, false, modifier = Modifier.weight(1f))
                ProposalPrice(proposal = proposal)
                Row(modifier = Modifier.width(240.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ProposalButtons(
                        proposal = proposal,
                        busy = busy,
                        onConfirm = onConfirm,
                        onReject = onReject,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun ProposalTile() {
    val nlc = nccLayout()
    // Tile size grows with the layout class, and the icon inside grows with it.
    val px = nlc.pick(
        44.dp,
        48.dp,
        52.dp,
    )
    Box(
        modifier = Modifier
            .size(px)
            .background(BkColor.azure.copy(alpha = 0.08f), RoundedCornerShape(NccRadius.tile)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.DirectionsCar,
            contentDescription = null,
            tint = BkColor.azure,
            modifier = Modifier.size(nlc.pick(22.dp, 23.dp, 25.dp)),
        )
    }
}

/**
 * Corpo testuale della proposta: tratta, veicolo e agente, con il prezzo
 * opzionale in un Box separato sotto il testo.
 */
@Composable
private fun ProposalText(
    proposal: AgentProposal,
    showPrice: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The route title may wrap to three lines before it is cut off.
        NccText(
            text = "${proposal.fromName} → ${proposal.toName}",
            maxLines = 3,
            style = nccFont(NccFont.Style.CardTitle, BkColor.ink),
        )
        // vehicleLabel maps known vehicle codes to display names before the agent's name is
        // appended.
        NccText(
            text = "${vehicleLabel(proposal.vehicleType)} · proposta da ${proposal.agentName}",
            style = nccFont(NccFont.Style.Meta, BkColor.muted),
        )
        // Callers turn this off when the price is shown elsewhere in the card.
        if (showPrice) {
            Box(modifier = Modifier.padding(top = 2.dp), contentAlignment = Alignment.TopStart) {
                ProposalPrice(proposal)
            }
        }
    }
}

@Composable
private fun ProposalPrice(proposal: AgentProposal) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Importo e prezzo netto allineati sulla linea di base del testo.
        NccText(
            text = proposalEuro(proposal.priceTotal),
            softWrap = false,
            maxLines = 1,
            style = nccFont(NccFont.Style.AmountM, BkColor.ink),
            modifier = Modifier.alignByBaseline(),
        )
        // The net amount and its separator appear only when the proposal carries a net price.
        proposal.priceNet?.let { net ->
            NccText(
                text = "·",
                style = nccFont(NccFont.Style.Meta, BkColor.faint),
                modifier = Modifier.alignByBaseline(),
            )
            NccText(
                text = "netto ${proposalEuro(net)}",
                softWrap = false,
                maxLines = 1,
                style = nccFont(NccFont.Style.Meta, BkColor.muted),
                modifier = Modifier.alignByBaseline(),
            )
        }
    }
}

@Composable
private fun ProposalButtons(
    proposal: AgentProposal,
    busy: Boolean,
    onConfirm: () -> Unit,
    onReject: () -> Unit,
    modifier: Modifier,
) {
    // busy is true only for the proposal being decided; its button shows an ellipsis and both its
    // buttons are disabled.
    NccSmallButton(
        title = if (busy) "…" else "Conferma",
        onClick = onConfirm,
        style = NccSmallButtonStyle.Azure,
        modifier = modifier,
        enabled = !busy,
        testTag = "proposta-conferma-${proposal.id}",
    )
    // The test tags include the proposal id, so each card's buttons can be told apart.
    NccSmallButton(
        title = "Rifiuta",
        onClick = onReject,
        style = NccSmallButtonStyle.Outline,
        modifier = modifier,
        enabled = !busy,
        testTag = "proposta-rifiuta-${proposal.id}",
    )
}

/**
 * Known vehicle codes get fixed labels; any other code is passed to
 * NccServiceRules.swiftCapitalized.
 */
fun vehicleLabel(raw: String): String = when (raw) {
    "sedan" -> "Berlina"; "minivan" -> "Minivan"; "van" -> "Van"
    "minibus" -> "Minibus"; "bus" -> "Bus"; else -> NccServiceRules.swiftCapitalized(raw)
}

/**
 * Currency formatting is delegated to NccServiceRules, unlike the pricingEur rounding used for
 * route chips.
 */
fun proposalEuro(value: Double): String = NccServiceRules.currency(value)

@Composable
private fun ColumnScope.originPickerContent(
    locations: List<RouteLocation>,
    selectedOriginSlug: MutableState<String>,
    onSelect: () -> Unit,
) {
    LocationItems(locations) { slug ->
        selectedOriginSlug.value = slug
        onSelect()
    }
}

// Destinations are limited to those reachable from the currently selected origin.
@Composable
private fun ColumnScope.destinationPickerContent(
    locations: List<RouteLocation>,
    selectedOriginSlug: MutableState<String>,
    selectedDestinationSlug: MutableState<String>,
    onSelect: () -> Unit,
) {
    val choices = destinationOptions(locations, selectedOriginSlug.value)
    LocationItems(choices) { slug ->
        selectedDestinationSlug.value = slug
        onSelect()
    }
}

// Menu items grouped by section, each section under an uppercase heading.
@Composable
private fun LocationItems(
    locations: List<RouteLocation>,
    onSelect: (String) -> Unit,
) {
    pricingLocationSections(locations).forEach { (sectionTitle, sectionLocations) ->
        NccText(
            sectionTitle.uppercase(),
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 4.dp),
            style = nccTextStyle(size = 12f, weight = FontWeight.Bold, color = BkColor.muted, tracking = 0.6f),
        )
        sectionLocations.forEach { location ->
            DropdownMenuItem(
                text = { NccText(location.name, style = nccTextStyle(size = 16f, color = BkColor.ink)) },
                onClick = { onSelect(location.slug) },
            )
        }
    }
}

/**
 * Small muted line under a price field that shows the computed customer price.
 */
@Composable
private fun GrossHint(text: String) {
    NccText(
        text,
        modifier = Modifier.padding(start = 2.dp),
        style = nccTextStyle(size = 13f, weight = FontWeight.Medium, color = BkColor.muted),
    )
}

/**
 * Replaces the list wholesale with the incoming rows; nothing from the previous list is kept.
 */
private fun MutableState<List<RouteRow>?>.applyMergeRows(incoming: List<RouteRow>) {
    value = incoming
}

private fun MutableState<RoutesResponse?>.applyRoutesResponse(response: RoutesResponse) {
    value = response
}

private fun MutableState<String>.setRegionFilter(value: String) {
    this.value = value
}

/**
 * Assigns a new set, so Compose sees the change.
 */
private fun MutableState<Set<String>>.setExpandedRegions(value: Set<String>) {
    this.value = value
}

private fun MutableState<Set<String>>.setActiveRoutes(value: Set<String>) {
    this.value = value
}

private fun MutableState<List<AgentProposal>>.setAgentProposals(value: List<AgentProposal>) {
    this.value = value
}

private fun MutableState<String>.setProposalFilter(value: String) {
    this.value = value
}

/**
 * Null closes the confirmation dialog.
 */
private fun MutableState<AgentProposal?>.setSelectedProposal(value: AgentProposal?) {
    this.value = value
}

private fun MutableState<String>.setSelectedOriginSlug(value: String) {
    this.value = value
}

private fun MutableState<String>.setSelectedDestinationSlug(value: String) {
    this.value = value
}

private fun MutableState<String>.setPriceInput(value: String) {
    this.value = value
}

private fun MutableState<String>.setNoteInput(value: String) {
    this.value = value
}

internal fun MutableState<String>.setSaveMessage(value: String) {
    this.value = value
}

private fun MutableState<String>.setSearchText(value: String) {
    this.value = value
}

private fun MutableState<BkToastData?>.setToastData(value: BkToastData) {
    this.value = value
}

private fun MutableState<PricingSheetMode>.setPricingSheetMode(value: PricingSheetMode) {
    this.value = value
}

private fun MutableState<Set<String>>.setLocalitySelection(value: Set<String>) {
    this.value = value
}

/**
 * Flips one route's active flag on the server and reloads. The row's id stays in togglingIds for
 * the whole request, and removing it in finally re-enables the toggle even after a failure.
 */
internal fun toggle(
    scope: CoroutineScope, api: NccApi, togglingIds: MutableState<Set<String>>,
    prefs: SharedPreferences, isLoading: MutableState<Boolean>, pairs: MutableState<List<RouteRow>?>,
    catalog: MutableState<RoutesResponse?>, errorMessage: MutableState<String?>,
    didRestoreRegion: MutableState<Boolean>, expandedRegions: MutableState<Set<String>>,
    toast: MutableState<BkToastData?>, row: RouteRow,
) {
    scope.launch {
        // The row is marked busy before the request, so its toggle is disabled right away.
        togglingIds.value = togglingIds.value + row.id
        try {
            // Sends the opposite of the state the row was drawn with, for the route's slug pair.
            api.togglePricing(PricingToggleBody(row.fromSlug, row.toSlug, !row.active))
            // load handles its own failures, so the success toast below still shows when only the
            // reload fails.
            load(prefs, isLoading, api, pairs, catalog, errorMessage, didRestoreRegion, expandedRegions, false)
            // The message is based on the pre-toggle state: a row that was active reports the
            // suspended message.
            toast.value = toggleToast(row.active)
        } catch (t: Exception) {
            // The rows are not touched on failure, so the toggle keeps its old state.
            toast.value = BkToastData(t.message ?: "Operazione non riuscita", BkChipTone.Danger)
        } finally {
            // The id is removed from the current set rather than a copy taken earlier, so other
            // rows' busy flags are kept.
            togglingIds.value = togglingIds.value - row.id
        }
    }
}

/**
 * Returns null on success and the error text on failure, for the sheet to show. Only success
 * clears the sheet mode and raises a toast.
 */
private suspend fun submit(
    api: NccApi, state: MutableState<PricingSheetMode?>, preferences: SharedPreferences,
    isLoading: MutableState<Boolean>, pairs: MutableState<List<RouteRow>?>,
    catalog: MutableState<RoutesResponse?>, errorMessage: MutableState<String?>,
    didRestoreRegion: MutableState<Boolean>, expandedRegions: MutableState<Set<String>>,
    toast: MutableState<BkToastData?>, body: PricingUpsertBody,
): String? =
    try {
        // A failure here skips the reload and the sheet close and goes to the catch block.
        val response = api.savePricing(body)
        load(preferences, isLoading, api, pairs, catalog, errorMessage, didRestoreRegion, expandedRegions, false)
        // Cleared only after the save returns, and after the reload, which runs in the sheet's
        // scope and would be cancelled with it. On failure the mode is left as it was and the
        // message is returned instead.
        state.value = null
        // The status from the save response decides whether the toast says "sent for approval" or
        // "live".
        toast.value = saveToast(response.status)
        null
    } catch (t: Exception) {
        // This message comes back to the sheet, which keeps the user's input as typed.
        t.message ?: "Salvataggio non riuscito"
    }

internal suspend fun loadProposals(api: NccApi, state: MutableState<List<AgentProposal>?>) {
    try {
        val res = api.agentProposals()
        // Each successful fetch replaces the whole list.
        state.value = res.proposals
    } catch (e: CancellationException) {
        // Cancellation is rethrown so leaving the screen stops the call instead of being swallowed
        // with the other errors.
        throw e
    } catch (_: Exception) {
        // Best-effort: mi resto con l'ultima lista nota, mai un errore visibile.
    }
}

/** Net-to-gross factor applied to the netto prices. */
private const val PRICING_GROSS_FACTOR = 1.2

/**
 * Form body of the editor sheet. It reads and writes the holders that PricingFormSheet creates, so
 * the save button's validity check sees every keystroke.
 */
@Composable
private fun ColumnScope.PricingFormSheetContent(
    editing: RouteRow?,
    isNewPair: Boolean,
    orig: MutableState<String>,
    locations: List<RouteLocation>,
    dest: MutableState<String>,
    numberOnly: KeyboardOptions,
    bVal: MutableState<String>,
    mVal: MutableState<String>,
    bothWays: MutableState<Boolean>,
    creating: Boolean,
    createError: MutableState<String?>,
) {
    // In edit mode the route is fixed and shown as a title; only prices and the return checkbox
    // can change.
    if (editing != null) {
        NccText(
            "${editing.fromName} → ${editing.toName}",
            style = nccTextStyle(
                size = 18f,
                weight = androidx.compose.ui.text.font.FontWeight.Bold,
                color = BkColor.azure,
            ),
        )
    } else {
        // Add mode: the origin picker lists every location, in catalog order.
        NccPickerField(
            label = "Da",
            selectionLabel = if (orig.value.isEmpty()) "Scegli origine" else nameFor(locations, orig.value),
        ) { close ->
            locations.forEach { location ->
                NccText(
                    location.name,
                    modifier = Modifier.clickable {
                        // Changing the origin leaves the destination as it is; if both end up
                        // equal, pricingFormValid blocks saving.
                        orig.value = location.slug
                        close()
                    },
                )
            }
        }
        // The destination list leaves out the currently selected origin.
        NccPickerField(
            label = "A",
            selectionLabel = if (dest.value.isEmpty()) "Scegli destinazione" else nameFor(locations, dest.value),
        ) { close ->
            locations.filterNot { it.slug == orig.value }.forEach { location ->
                NccText(
                    location.name,
                    modifier = Modifier.clickable {
                        // The picker closes after a pick, and the sheet recomposes so isNewRoute
                        // is evaluated for the new pair.
                        dest.value = location.slug
                        close()
                    },
                )
            }
        }
    }
    // Netto inputs; the gross derived ×1.2 is shown beneath each field once it parses.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Raw text is stored as typed; parsing happens only for the hint and the validity
            // check.
            NccTextField(
                label = "Netto Berlina (€)",
                value = bVal.value,
                onValueChange = { bVal.value = it },
                placeholder = "Es. 120",
                icon = NccIcons.eurosign,
                iconTint = BkColor.ok,
                keyboardOptions = numberOnly,
            )
            // The hint appears only once the input parses as positive. Trace: "99,5" → 99.5 × 1.2
            // ≈ 119.4 → "€119.40".
            pricingParse(bVal.value)?.let {
                GrossHint("Cliente Berlina: ${pricingEur(it * PRICING_GROSS_FACTOR)}")
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            NccTextField(
                label = "Netto Minivan (€)",
                value = mVal.value,
                onValueChange = { mVal.value = it },
                placeholder = "Es. 150",
                icon = NccIcons.eurosign,
                iconTint = BkColor.ok,
                keyboardOptions = numberOnly,
            )
            pricingParse(mVal.value)?.let {
                // Same derivation for the minivan field, e.g. "150" → 180 → "€180".
                GrossHint("Minivan: ${pricingEur(it * PRICING_GROSS_FACTOR)}")
            }
        }
    }
    // "Also return" checkbox row; tapping anywhere on the row toggles it.
    Row(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .clickable(role = Role.Checkbox) { bothWays.value = !bothWays.value }
            .semantics { selected = bothWays.value }
            .testTag("pricing-also-return"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The whole row is the tap target, and its selected semantics track the checkbox.
        NccCheckboxMark(if (bothWays.value) NccCheckState.On else NccCheckState.Off)
        // creating receives editing != null, so an edited route shows the update wording and a new
        // one the create wording.
        NccText(
            pricingAlsoReturnTitle(creating),
            style = nccTextStyle(
                size = 15f,
                weight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                color = BkColor.ink,
            ),
        )
    }
    // Shown only for an add whose pair is missing from the catalog, the same case that gets the
    // approval button title.
    if (isNewPair) {
        NccNotice(
            tone = NccNoticeTone.Amber,
            icon = NccIcons.clock,
            text = "Tratta non in catalogo: verrà inviata in approvazione prima di andare live.",
        )
    }
    // Shows the text returned by a failed save; the sheet stays open with the input intact.
    createError.value?.let {
        NccNotice(tone = NccNoticeTone.Danger, icon = Icons.Filled.Warning, text = it)
    }
}

/**
 * Null in the screen's state means the sheet is closed; Add opens an empty form, and Edit carries
 * the row whose slugs and prices seed it.
 */
private sealed interface PricingSheetMode {
    data object Add : PricingSheetMode
    data class Edit(val pair: RouteRow) : PricingSheetMode
}

/**
 * Null clears the error; load calls it with null after a success.
 */
private fun setError(state: MutableState<String?>, value: String?) { state.value = value }

/** Display name of a location slug, falling back to the slug itself. */
private fun nameFor(list: List<RouteLocation>, slug: String): String =
    list.firstOrNull { it.slug == slug }?.name ?: slug

/** Editor prezzo della tratta: [PricingFormSheetContent] inviato con [submitPricingUpsert]. */
@Composable
private fun PricingFormSheet(
    mode: PricingSheetMode,
    response: RoutesResponse?,
    onDismiss: () -> Unit,
    onSubmit: suspend (PricingUpsertBody) -> String?,
) {
    // The sheet's own scope runs the save; the submit comment above relies on it being cancelled
    // when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // editing is null in Add mode, which also drives the title, the pickers and the button text.
    val editing = (mode as? PricingSheetMode.Edit)?.pair
    // The slugs are seeded once from the edited row, or empty for a new route.
    val orig = remember { mutableStateOf(editing?.fromSlug ?: "") }
    val dest = remember { mutableStateOf(editing?.toSlug ?: "") }
    // Prices are prefilled through pricingPlain, so 120.0 shows as "120" and parses back to the
    // same value.
    val bVal = remember { mutableStateOf(editing?.sedanNet?.let(::pricingPlain) ?: "") }
    val mVal = remember { mutableStateOf(editing?.minivanNet?.let(::pricingPlain) ?: "") }
    val bothWays = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition from the current slugs and the catalog routes, so the
    // notice and button title follow each picker change.
    val isNewRoute = pricingIsNewRoute(editing != null, orig.value, dest.value, response?.routes.orEmpty())
    // The primary button is enabled only for a valid form with no save running, and it shows a
    // loading state while busy.
    NccSheetScaffold(
        title = if (editing != null) "Modifica prezzo" else "Aggiungi tratta",
        onDismiss = onDismiss,
        primary = {
            NccButton(
                pricingSaveButtonTitle(editing != null, isNewRoute),
                onClick = { scope.launch { submitPricingUpsert(onSubmit, isNewRoute, busy, error, orig, dest, bVal, mVal, bothWays) } },
                style = NccButtonStyle.Navy,
                isLoading = busy.value,
                enabled = pricingFormValid(orig.value, dest.value, bVal.value, mVal.value) && !busy.value,
                testTag = "pricing-save",
            )
        },
    ) {
        // Decimal keyboard for both price fields; the last boolean passed is editing != null.
        PricingFormSheetContent(
            editing, isNewRoute, orig, response?.locations.orEmpty(), dest,
            KeyboardOptions(keyboardType = KeyboardType.Decimal), bVal, mVal, bothWays, editing != null, error,
        )
    }
}

/** Le proposte dell'agente da confermare o rifiutare, una [ProposalCard] ciascuna. */
@Composable
private fun AgentProposalsCard(
    proposals: List<AgentProposal>,
    decidingProposal: String?,
    twoPane: Boolean,
    onConfirm: (AgentProposal) -> Unit,
    onReject: (AgentProposal) -> Unit,
) {
    // Amber tint marks the block of proposals waiting for a decision.
    NccCard(modifier = Modifier.testTag("pricing-proposte-agente"), tint = NccCardTint.Amber) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NccText("Proposte dell'agente", style = nccFont(NccFont.Style.CardTitle, BkColor.ink))
            // Each card is busy only when its id matches the one being decided; the other cards
            // stay enabled, and decideProposal drops their taps while that request runs.
            proposals.forEach { p ->
                ProposalCard(p, decidingProposal == p.id, twoPane, { onConfirm(p) }, { onReject(p) })
            }
        }
    }
}
