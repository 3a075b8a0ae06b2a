/*
 * Lets the user pick departure and destination locations from a region → province → location tree,
 * enter one net price for sedans and one for minivans, preview the directed pairs this produces
 * and send them for approval. BatchPricingScreen owns every piece of state as a MutableState
 * holder and passes the holders down to the content item, the footer and the suspend load and
 * submit functions, which read and write them through small getter and setter helpers. The data
 * loads once through a LaunchedEffect, and each recomposition recomputes the plan from the current
 * selections and the pairs already priced. The footer's preview button sets the confirm flag,
 * which opens the preview sheet, and the sheet's confirm launches the submit in the screen's
 * coroutine scope. A successful submit clears the selections and prices and reports the response
 * counts in a toast.
 */
package it.selvitro.ncc.ui

import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.BatchExistingPair
import it.selvitro.ncc.data.BatchLocation
import it.selvitro.ncc.data.BatchProposeResult
import it.selvitro.ncc.design.NccCheckState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.BatchPricingData
import it.selvitro.ncc.data.BatchProposeBody
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.pricingBatchData
import it.selvitro.ncc.data.proposeBatchPricing
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccTwoPane
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccCheckboxMark
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.ncc.design.NccFitText
import it.selvitro.ncc.design.NccRadius
import it.selvitro.ncc.design.NccBareTextField
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.outlined.ListAlt
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccSeparator
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.draw.rotate
import it.selvitro.ncc.design.NccIcons
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSheetScaffold

/**
 * Larghezza della colonna della freccia.
 * Changing this also changes the hairline width, which is derived from it.
 */
private val CHEVRON_COLUMN = 28.dp

/** Ordinamento con "Altro" sempre in coda. */
private fun <T> buildBatchTreeByNameAltroLast(name: (T) -> String): Comparator<T> =
    Comparator { a, b ->
        val na = name(a); val nb = name(b)
        // "Altro" is matched by exact, case-sensitive equality, so "altro" sorts alphabetically
        // with the rest. Two "Altro" entries compare equal, and any other pair compares
        // case-insensitively. For example, ["Veneto", "Altro", "abruzzo"] sorts to abruzzo,
        // Veneto, Altro.
        when {
            na == "Altro" && nb == "Altro" -> 0
            na == "Altro" -> 1
            nb == "Altro" -> -1
            else -> String.CASE_INSENSITIVE_ORDER.compare(na, nb)
        }
    }

/** Costruisce l'albero regione → provincia → località dall'elenco piatto. */
internal fun buildBatchTree(locations: List<BatchLocation>): List<BatchRegion> =
    locations.groupBy { it.region }.map { (region, rows) ->
        BatchRegion(
            region,
            rows.groupBy { it.province }.map { (province, locs) ->
                BatchProvince(
                    province,
                    locs.sortedWith { a, b ->
                        String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name)
                    },
                )
            }.sortedWith(buildBatchTreeByNameAltroLast { it.name }),
        )
    }.sortedWith(buildBatchTreeByNameAltroLast { it.name })

/** Stato tri-state di una raccolta di slug rispetto a una selezione. */
fun batchCheckState(slugs: List<String>, selection: Set<String>): NccCheckState {
    // Counts the entries of slugs that are in the selection, so a slug repeated in the list is
    // counted each time it appears.
    val selected = slugs.count { it in selection }
    // The zero check comes first, so an empty slug list gives Off rather than On (0 == 0 would
    // otherwise match the full case).
    return when {
        selected == 0 -> NccCheckState.Off
        selected == slugs.size -> NccCheckState.On
        else -> NccCheckState.Partial
    }
}

/** Toggle tri-state: tutte → rimuove; parziale/nessuna → aggiunge tutte. */
fun batchToggle(slugs: List<String>, selection: Set<String>): Set<String> =
    when (batchCheckState(slugs, selection)) {
        // Only a fully selected group is removed. For slugs [a, b] and selection {a}, the state is
        // Partial, so the result is {a, b}. Toggling again gives On, so both are removed and the
        // result is {}.
        NccCheckState.On -> selection - slugs.toSet()
        else -> selection + slugs
    }

// --- Plan -------------------------------------------------------------------

/**
 * Coppie dirette da inviare (andata e, se richiesto, ritorno), escluse quelle già a listino.
 */
fun computeBatchPlan(
    fromSelection: Set<String>,
    toSelection: Set<String>,
    alsoReturn: Boolean,
    existingPairs: List<BatchExistingPair>,
): BatchPlan {
    // Keys "from|to" deduplicate pairs. With the return flag set, a slug present in both
    // selections would otherwise produce the same directed pair once as a forward pair and once as
    // a return pair.
    val seen = HashSet<String>()
    val candidates = ArrayList<BatchDirectedPair>()
    fun computeBatchPlanAdd(s: String, d: String) {
        // A slug selected as both departure and destination produces no self-pair.
        if (s == d) return
        val key = "$s|$d"
        if (seen.add(key)) candidates.add(BatchDirectedPair(s, d))
    }
    // Iterating sorted copies makes the candidate order deterministic, and the preview lists pairs
    // in this order. For from {b, a}, to {c} and alsoReturn, the order is a→c, c→a, b→c, c→b.
    for (s in fromSelection.sorted()) {
        for (d in toSelection.sorted()) {
            computeBatchPlanAdd(s, d)
            if (alsoReturn) computeBatchPlanAdd(d, s)
        }
    }
    // Pairs already priced are skipped.
    val existing = existingPairs.map { "${it.fromSlug}|${it.toSlug}" }.toSet()
    // Matching is by direction: an existing a→c skips only a→c, while c→a stays new unless it is
    // listed too.
    val fresh = candidates.filter { "${it.from}|${it.to}" !in existing }
    // The second value is the number of candidates already priced. For example, 4 candidates with
    // 1 already priced give 3 new pairs and 1 skipped.
    return BatchPlan(fresh, candidates.size - fresh.size)
}

/** numeric > 0, tolera la virgola decimale italiana. */
fun batchParse(s: String): Double? {
    // Only a comma is swapped for a dot, so "12,5" parses as 12.5. "1.200,50" becomes "1.200.50"
    // and yields null.
    val clean = s.trim().replace(",", ".")
    // Blank, non-numeric, zero and negative inputs all give null. Callers treat null as "no
    // price", both for enabling the preview and in the request body.
    return clean.toDoubleOrNull()?.takeIf { it > 0 }
}

/** C'è almeno un prezzo valido e almeno una tratta nuova? */
fun batchCanProceed(plan: BatchPlan, sedanNet: String, minivanNet: String): Boolean {
    // The preview needs at least one new pair and at least one of the two prices; the other price
    // may stay blank.
    if (plan.newPairs.isEmpty()) return false
    return batchParse(sedanNet) != null || batchParse(minivanNet) != null
}

// --- Copy helpers -----------------------------------------------------------

fun batchNewPairsLabel(count: Int): String =
    "$count tratt" + if (count == 1) "a nuova" else "e nuove"

/**
 * Shown after the new-pairs label only when the skipped count is above zero; the leading dot
 * separates it from that label.
 */
fun batchSkippedLabel(skipped: Int): String =
    "· $skipped già a listino (saltate)"

/**
 * Only exactly 1 takes the singular, so 0 reads "0 tratte verranno inviate".
 */
fun batchPreviewCountLabel(count: Int): String =
    if (count == 1) "1 tratta verrà inviata in approvazione."
    else "$count tratte verranno inviate in approvazione."

/**
 * For 1 this reads "1 tratta è già…", and for 3 it reads "3 tratte sono già…".
 */
fun batchSkipWarning(skipped: Int): String =
    "$skipped tratt" + (if (skipped == 1) "a è" else "e sono") +
        " già nel tuo listino e verranno saltate: i prezzi online non cambiano."

/**
 * The customer-facing figure is the net times 1.2, formatted by pricingEur. For example, a net of
 * 100 shows 120.
 */
fun batchExposedHint(net: Double): String =
    "Esposto al cliente: " + pricingEur(net * 1.2) + " (netto ×1,2)"

/**
 * Builds the success toast text from the response, adding one part for each non-zero counter and
 * one for a non-empty list of missing vehicles.
 */
fun batchSuccessMessage(r: BatchProposeResult): String {
    val parts = ArrayList<String>()
    if (r.created > 0) parts.add("${r.created} righe inviate in approvazione")
    if (r.skippedExisting > 0) parts.add("${r.skippedExisting} già a listino saltate")
    if (r.skippedRome > 0) parts.add("${r.skippedRome} coppie zona-Roma risolte su Roma Centro")
    if (r.missingVehicles.isNotEmpty()) parts.add("veicolo mancante: " + r.missingVehicles.joinToString(", "))
    // With nothing to report, a fixed message replaces the empty join. For example, created 3 and
    // skippedExisting 1 give "3 righe inviate in approvazione · 1 già a listino saltate".
    return if (parts.isEmpty()) "Nessuna tratta nuova da inviare" else parts.joinToString(" · ")
}

/**
 * Reading .value through these helpers during composition still registers the read, so the calling
 * composable recomposes when the holder changes.
 */
private fun getPricing(state: MutableState<BatchPricingData?>): BatchPricingData? {
    return state.value
}

/**
 * The same busy holder drives both the initial spinner and the retry reload.
 */
private fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getMessage(state: MutableState<String?>): String? {
    return state.value
}

private fun getFromSet(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun getToSet(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun getSedanNet(state: MutableState<String>): String {
    return state.value
}

private fun getMinivanNet(state: MutableState<String>): String {
    return state.value
}

// Also-return flag of the batch proposal
private fun isAlsoReturn(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAlsoReturn(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * The confirm flag is what makes BatchPricingScreen show the preview sheet.
 */
private fun isConfirming(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setConfirming(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * The submitting flag shows the sheet button's loading state and keeps the sheet from being
 * dismissed.
 */
private fun isSubmitting(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSubmitting(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getToast(state: MutableState<BkToastData?>): BkToastData? {
    return state.value
}

/**
 * Used both by the screen's first-load effect and by the error state's retry, so both paths update
 * the same holders.
 */
internal suspend fun loadBatchPricing(
    busy: MutableState<Boolean>,
    api: NccApi,
    pricing: MutableState<BatchPricingData?>,
    message: MutableState<String?>,
) {
    // Busy is raised before the call and lowered after it. runCatching turns any thrown error into
    // a failure result, so the final reset runs on both outcomes.
    setBusy(busy, true)
    runCatching { api.pricingBatchData() }
        .onSuccess {
            setPricing(pricing, it)
            // Success clears any earlier error. On failure only the message changes and previously
            // loaded data stays in place; a null exception message falls back to the fixed Italian
            // text.
            setMessage(message, null)
        }
        .onFailure { setMessage(message, it.message ?: "Errore di caricamento.") }
    setBusy(busy, false)
}

internal suspend fun submitBatchPricing(
    api: NccApi,
    pricing: MutableState<BatchPricingData?>,
    submitting: MutableState<Boolean>,
    fromSet: MutableState<Set<String>>,
    toSet: MutableState<Set<String>>,
    sedanNet: MutableState<String>,
    minivanNet: MutableState<String>,
    alsoReturn: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
) {
    // With no data loaded yet, the call returns without touching any state.
    if (getPricing(pricing) == null) return
    // Raised before the request so that, while the request runs, the sheet button shows loading,
    // is disabled, and the sheet ignores dismissal.
    setSubmitting(submitting, true)
    try {
        val fromSlugs = getFromSet(fromSet)
        val toSlugs = getToSet(toSet)
        // The body carries the raw selections, the return flag and the parsed prices, not the
        // plan's pair list. An unparsable price is sent as null, and the toast counts come from
        // the response.
        val res =
            api.proposeBatchPricing(
                BatchProposeBody(
                    fromSlugs = fromSlugs.toList(),
                    toSlugs = toSlugs.toList(),
                    netSedan = batchParse(getSedanNet(sedanNet)),
                    netMinivan = batchParse(getMinivanNet(minivanNet)),
                    alsoReturn = isAlsoReturn(alsoReturn),
                ),
            )
        // The sheet closes only after a successful response. On an exception the confirm flag
        // stays set, so the sheet remains open behind the danger toast.
        setConfirming(confirm, false)
        // The toast is green-toned only when at least one row was created; a response that created
        // nothing gets the amber tone.
        setToast(
            toast,
            BkToastData(
                message = batchSuccessMessage(res),
                tone = if (res.created > 0) BkChipTone.Ok else BkChipTone.Amber,
            ),
        )
        // Clearing both selections makes the next plan empty, which disables the preview button.
        // The return flag and the loaded data are kept.
        setFromSet(fromSet, emptySet())
        setToSet(toSet, emptySet())
        setSedanNet(sedanNet, "")
        setMinivanNet(minivanNet, "")
    } catch (e: Exception) {
        // Only Exception is caught here; the message falls back to a fixed text when the exception
        // has none.
        setToast(
            toast,
            BkToastData(
                message = e.message ?: "Invio non riuscito",
                tone = BkChipTone.Danger,
            ),
        )
    } finally {
        // Runs on success and on failure alike, so the button and dismissal are re-enabled.
        setSubmitting(submitting, false)
    }
}

/**
 * Footer content: computes whether the preview may open and hands BottomBar a callback that only
 * sets the confirm flag.
 */
@Composable
private fun batchBottomBarContent(
    plan: BatchPlan,
    sedanNet: MutableState<String>,
    minivanNet: MutableState<String>,
    confirm: MutableState<Boolean>,
) {
    // Reads both price holders during composition, so typing in either field re-evaluates the
    // button state.
    val ok =
        batchCanProceed(
            plan = plan,
            sedanNet = getSedanNet(sedanNet),
            minivanNet = getMinivanNet(minivanNet),
        )
    // Pressing the button sets confirm to true; the screen then shows BatchPreviewSheet as long as
    // data and a plan exist.
    BottomBar(
        plan,
        ok,
        { setConfirming(confirm, true) },
    )
}

// --- BATCH CONTENT -------------------------------------------------------------

// Contenuto dell'item: selezione partenze e destinazioni e prezzi.
@Composable
private fun LazyItemScope.batchPricingItem(
    data: BatchPricingData?,
    api: NccApi,
    selectedDepartures: MutableState<Set<String>>,
    selectedDestinations: MutableState<Set<String>>,
    sedanNet: MutableState<String>,
    minivanNet: MutableState<String>,
    alsoReturn: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    loadedBatch: MutableState<BatchPricingData?>,
) {
    // Without data, the item shows a spinner while loading and an error state with retry
    // otherwise; busy starts true on the screen, so the first frame shows the spinner.
    if (data == null) {
        if (isLoading(loading)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 80.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    color = BkColor.azure,
                    strokeWidth = 2.5.dp,
                )
            }
        } else {
            // The error message shown is the last failure message stored by loadBatchPricing.
            NccErrorState(
                title = "Impossibile caricare le localit\u00E0",
                message = errorOf(errorMessage),
                onRetry = remember(api) {
                    // The suspend block reloads into the same holders. A successful run sets the
                    // data, and this null branch gives way to the tree on the next recomposition.
                    suspend { loadBatchPricing(loading, api, loadedBatch, errorMessage) }
                },
                modifier = Modifier.padding(top = 40.dp),
            )
        }
        // Returning early keeps the tree from being built without locations.
        return
    }

    // The tree is rebuilt only when the locations list changes by equality, not on every selection
    // change.
    val tree = remember(data.locations) { buildBatchTree(data.locations) }

    // Both selectors share one tree but write to separate departure and destination sets. The
    // change lambdas are remembered per holder, so they stay stable across recompositions.
    NccTwoPane(
        leadingFraction = 0.5f,
        spacing = 20.dp,
        left = {
            val departures = departuresOf(selectedDepartures)
            val onDeparturesChange = remember(selectedDepartures) {
                { value: Set<String> -> setDepartures(selectedDepartures, value) }
            }
            TreeSelector(
                stepBadge = "1",
                title = "Partenze",
                regions = tree,
                selection = departures,
                onSelectionChange = onDeparturesChange,
            )

            val destinations = destinationsOf(selectedDestinations)
            val onDestinationsChange = remember(selectedDestinations) {
                { value: Set<String> -> setDestinations(selectedDestinations, value) }
            }
            TreeSelector(
                stepBadge = "2",
                title = "Destinazioni",
                regions = tree,
                selection = destinations,
                onSelectionChange = onDestinationsChange,
            )
        },
        right = {
            val sedanText = getSedanNet(sedanNet)
            val minivanText = getMinivanNet(minivanNet)
            val alsoReturnNow = isAlsoReturn(alsoReturn)
            val onSedanChange = remember(sedanNet) {
                { value: String -> setSedanNet(sedanNet, value) }
            }
            val onMinivanChange = remember(minivanNet) {
                { value: String -> setMinivanNet(minivanNet, value) }
            }
            val onToggle = remember(alsoReturn) {
                { setAlsoReturn(alsoReturn, !isAlsoReturn(alsoReturn)) }
            }
            PriceSection(
                sedanNet = sedanText,
                minivanNet = minivanText,
                alsoReturn = alsoReturnNow,
                onSedan = onSedanChange,
                onMinivan = onMinivanChange,
                onToggleReturn = onToggle,
            )
        },
    )
}

// Avvia l'operazione sui dati del batch in una coroutine dello scope.
private fun retryBatchLoad(
    scope: CoroutineScope,
    api: NccApi,
    selectedDepartures: MutableState<Set<String>>,
    selectedDestinations: MutableState<Set<String>>,
    sedanNet: MutableState<String>,
    minivanNet: MutableState<String>,
    alsoReturn: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    loadedBatch: MutableState<BatchPricingData?>,
    reloadRequested: MutableState<Boolean>,
) {
    // Returns immediately. The launched load raises and lowers the loading flag and fills either
    // the data or the error message when it finishes.
    scope.launch {
        loadBatchPricing(
            busy = loading,
            api = api,
            pricing = loadedBatch,
            message = errorMessage,
        )
    }
}

// Price section of the batch pricing screen: the sedan and minivan net fields (side by side on
// compact layouts, stacked otherwise), a checkbox that says whether the price also applies to
// the return trip, and an info notice.
@Composable
private fun PriceSection(
    sedanNet: String,
    minivanNet: String,
    alsoReturn: Boolean,
    onSedan: (String) -> Unit,
    onMinivan: (String) -> Unit,
    onToggleReturn: () -> Unit,
) {
    // On compact layouts the two fields share one row with equal weight; on other layouts each
    // field takes its own full-width row.
    val layout = nccLayout()
    NccCard(padding = NccDims.cardPadding(layout)) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Step 3 follows steps 1 and 2 used by the two tree selectors.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                StepBadge("3")
                NccText("Prezzo unico del gruppo", style = nccFont(NccFont.Style.CardTitle, BkColor.ink))
            }
            if (layout == NccLayoutClass.Compact) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    NetField("Netto berlina (1–3 pax)", "Es. 120", sedanNet, onSedan, Modifier.weight(1f))
                    NetField("Netto minivan (4–8 pax)", "Es. 150", minivanNet, onMinivan, Modifier.weight(1f))
                }
            } else {
                NetField("Netto berlina (1–3 pax)", "Es. 120", sedanNet, onSedan)
                NetField("Netto minivan (4–8 pax)", "Es. 150", minivanNet, onMinivan)
            }
            // Checkbox "vale anche per il ritorno".
            Row(
                Modifier.heightIn(min = 36.dp).clickable(
                    role = Role.Checkbox, onClick = onToggleReturn,
                ).semantics { selected = alsoReturn }.testTag("batch-also-return"),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                // This mark has only two states, since the return flag is a plain Boolean.
                NccCheckboxMark(if (alsoReturn) NccCheckState.On else NccCheckState.Off)
                NccText("Vale anche per il ritorno", style = nccTextStyle(
                    NccFont.size(NccFont.Style.Body, layout), FontWeight.Medium, BkColor.ink,
                ))
            }
            // Purely informative, with no action attached.
            NccNotice(
                NccNoticeTone.Info,
                icon = Icons.Outlined.Info,
                text = "Le tratte vanno in approvazione: nessun prezzo già online cambia.",
            )
        }
    }
}

@Composable
private fun NetField(
    label: String,
    placeholder: String,
    text: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Row height is chosen per layout class.
    val nlc = nccLayout()
    val shape = RoundedCornerShape(NccRadius.tile)
    // The input text is drawn 2 above the body size of the current layout class.
    val bodySize = NccFont.size(NccFont.Style.Body, nlc)
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The label may shrink to 85% of its size to fit narrow fields.
        NccFitText(label, nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc), FontWeight.Medium, BkColor.muted), 0.85f)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = nlc.pick(48.dp, 50.dp, 52.dp))
                .background(Color.White, shape)
                .border(1.dp, BkColor.line2, shape)
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The euro sign and the input share the same enlarged style so they line up.
            NccText("€", style = nccTextStyle(bodySize + 2f, FontWeight.SemiBold, BkColor.ink))
            // The decimal keyboard can produce a comma, which batchParse accepts.
            NccBareTextField(text, onValueChange, Modifier.weight(1f),
                placeholder = placeholder,
                style = nccTextStyle(bodySize + 2f, FontWeight.SemiBold, BkColor.ink),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        }
        // The hint appears only while the text parses to a positive number. For example, "100"
        // shows the exposed figure for 120.
        batchParse(text)?.let {
            NccText(batchExposedHint(it), Modifier.padding(start = 2.dp),
                style = nccFont(NccFont.Style.Caption, BkColor.muted))
        }
    }
}

/**
 * Numbered blue circle that heads the tree selectors and the price card.
 */
@Composable
private fun StepBadge(text: String) {
    // The step circle grows with the layout class on the big screens.
    val badgeSize = nccLayout().pick(28.dp, 30.dp, 32.dp)
    Box(
        modifier = Modifier
            .size(badgeSize)
            .background(BkColor.azure, shape = CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The label size is half the circle's dp value: a 28.dp badge gets a 14 size, and a 32.dp
        // badge gets 16.
        NccText(text, style = nccTextStyle(badgeSize.value * 0.5f, FontWeight.Bold, Color.White))
    }
}

// Batch summary labels and the preview button: stacked on compact layouts,
// side by side with a list icon on wider ones.
@Composable
private fun BottomBar(plan: BatchPlan, enabled: Boolean, onPreview: () -> Unit) {
    val nlc = nccLayout()
    // Summary and button are composable lambdas that take a Modifier, so the same content can sit
    // in a Column or a Row with different sizing.
    val summary: @Composable (Modifier) -> Unit = { modifier ->
        Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            NccFitText(
                batchNewPairsLabel(plan.newPairs.size),
                nccTextStyle(NccFont.size(NccFont.Style.Body, nlc), FontWeight.Bold, BkColor.ink),
                minScale = 0.85f,
            )
            // The skipped label is drawn only when some candidate pairs were already priced.
            if (plan.skipped > 0) {
                NccFitText(
                    batchSkippedLabel(plan.skipped),
                    nccTextStyle(NccFont.size(NccFont.Style.Body, nlc) - 1, FontWeight.Medium, BkColor.muted),
                    minScale = 0.85f,
                )
            }
        }
    }
    val previewButton: @Composable (Modifier) -> Unit = { modifier ->
        NccButton(
            "Anteprima e conferma", onPreview, NccButtonStyle.Navy, modifier, Icons.Outlined.Visibility,
            enabled = enabled, testTag = "batch-preview",
        )
    }
    // Compact layouts stack summary and button. Wider layouts add a list icon, give the summary
    // the remaining width and give the button a fixed width chosen per layout class.
    if (nlc == NccLayoutClass.Compact) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            summary(Modifier)
            previewButton(Modifier)
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Box(
                modifier = Modifier.size(44.dp).background(BkColor.azure.copy(alpha = 0.08f), RoundedCornerShape(NccRadius.tile)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Outlined.ListAlt, null, tint = BkColor.azure, modifier = Modifier.size(22.dp)) }
            summary(Modifier.weight(1f))
            previewButton(Modifier.width(nlc.pick(320.dp, 320.dp, 380.dp, 420.dp)))
        }
    }
}

// Tree selector of the batch pricing screen: lists the regions with their slugs,
// lets each region node be opened or closed and shows how many slugs are selected.

@Composable
@Suppress("CyclomaticComplexMethod", "LongMethod")
private fun TreeSelector(
    stepBadge: String,
    title: String,

    regions: List<BatchRegion>,
    selection: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
) {
    // Card with a step header and selected-count pill, followed by a list of collapsible region
    // nodes whose provinces render through treeSelectorRegion.
    val nlc = nccLayout()
    // Keys ("R|" + region name) of the region nodes that are currently open.
    val openRegions = rememberSaveable { mutableStateOf<Set<String>>(emptySet()) }
    // Expansion state handed to the region detail.
    val expanded = rememberSaveable { mutableStateOf<Set<String>>(emptySet()) }
    // Counts, per region, its slugs present in the current selection and sums the counts across
    // all regions.
    val selectedCount = regions.sumOf { p -> p.slugs.count { it in selection } }
    NccCard(padding = 0.dp) {
        val cardPad = NccDims.cardPadding(nlc)
        Row(modifier = Modifier.padding(horizontal = cardPad, vertical = nlc.pick(14.dp, 15.dp, 16.dp)), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            StepBadge(stepBadge)
            NccText(title, modifier = Modifier.weight(1f), style = nccFont(NccFont.Style.CardTitle, BkColor.ink))
            // The pill is hidden while nothing in this tree is selected.
            if (selectedCount > 0) NccPill("$selectedCount selez.", tone = BkChipTone.Azure)
        }
        NccSeparator()
        Column(modifier = Modifier.padding(horizontal = nlc.pick(8.dp, 10.dp, 12.dp), vertical = 8.dp)) {
            regions.forEach { region ->
                val rk = "R|${region.name}"
                // Open regions are tracked by name in saveable state, so they survive
                // configuration changes. Two regions with the same name would open together.
                val rOpen = rk in openRegions.value
                // The region row toggles all of the region's slugs at once through batchToggle;
                // the chevron only adds or removes the region's key.
                NodeHeader(region.name, region.slugs, selection, rOpen, 0, onToggleSelect = { onSelectionChange(batchToggle(region.slugs, selection)) }, onToggleOpen = { openRegions.value = if (rOpen) openRegions.value - rk else openRegions.value + rk })
                // Provinces are composed only while their region is open.
                if (rOpen) Guided { treeSelectorRegion(region, selection, onSelectionChange, expanded) }
            }
        }
    }
}

// ─── Region rendering ───
//
// Each province of a region renders as a NodeHeader (province-level toggle +
// expand) and, when expanded, a Guided block of LeafRows for its locations.

@Composable
private fun treeSelectorRegion(
    r: BatchRegion,
    allCodes: Set<String>,
    select: (Set<String>) -> Unit,
    expanded: MutableState<Set<String>>,
) {
    for (p in r.provinces) {
        // The key includes the region name, so provinces with the same name in different regions
        // expand independently.
        val pKey = "P|${r.name}|${p.name}"
        val pExp = pKey in expanded.value
        // Level 1 makes the province name SemiBold, while regions at level 0 are Bold.
        NodeHeader(
            name = p.name,
            slugs = p.slugs,
            selection = allCodes,
            isOpen = pExp,
            level = 1,
            onToggleSelect = { select(batchToggle(p.slugs, allCodes)) },
            onToggleOpen = { expanded.value = if (pExp) expanded.value - pKey else expanded.value + pKey },
        )
        // Locations are composed only while their province is expanded.
        if (pExp) {
            // Leaves are indented by half the chevron column, 28.dp / 2 = 14.dp, lining up with
            // the guide line drawn at the same offset.
            Guided(indent = CHEVRON_COLUMN / 2) {
                for (l in p.locations) {
                    // Membership is read from the selection captured in this composition; each
                    // click reads that same set.
                    val sel = l.slug in allCodes
                    // A leaf adds or removes just its own slug. The parent headers' tri-state then
                    // follows from batchCheckState on their slug lists.
                    LeafRow(name = l.name, selected = sel, onToggle = {
                        val s = l.slug
                        select(if (s in allCodes) allCodes - s else allCodes + s)
                    })
                }
            }
        }
    }
}

/**
 * Vertical guide line + indented content block. The vertical line sits
 * under the parent's chevron column so nested rows visually "hang" from
 * the parent's left edge.
 */
@Composable
private fun Guided(indent: Dp = CHEVRON_COLUMN, content: @Composable () -> Unit) {
    // The guide line sits in a matchParentSize layer, so it spans the content's height without
    // adding to the block's measured size.
    Box {
        // Vertical guide line flush with the parent's chevron centre
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(start = CHEVRON_COLUMN / 2, top = 4.dp, bottom = 4.dp)
        ) {
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(BkColor.line2)
            )
        }
        // The default indent is the full 28.dp chevron column; provinces use the default and
        // leaves pass half of it.
        Column(modifier = Modifier.padding(start = indent)) {
            content()
        }
    }
}


/**
 * Intestazione espandibile di un albero selezionabile. La freccia apre/chiude e la riga
 * intera (checkbox + nome + conteggio) applica/rimuove la selezione cumulativa dei figli.
 */
@Composable
private fun NodeHeader(
    name: String,
    slugs: List<String>,
    selection: Set<String>,
    isOpen: Boolean,
    level: Int,
    onToggleSelect: () -> Unit,
    onToggleOpen: () -> Unit,
) {
    val layout = nccLayout()
    // The tri-state mark and the "x/y" counter are computed from the same slug list and selection,
    // so they always agree.
    val state = batchCheckState(slugs, selection)
    // Row height is chosen per layout class.
    val rowHeight = layout.pick(40.dp, 42.dp, 42.dp)
    val selected = slugs.count { it in selection }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The chevron has its own click target, separate from the selection row, so opening a node
        // never changes the selection.
        Box(
            modifier = Modifier
                .size(CHEVRON_COLUMN, rowHeight)
                .clickable(
                    onClickLabel = if (isOpen) "Chiudi" else "Apri",
                    role = Role.Button,
                    onClick = onToggleOpen,
                )
                .testTag("batch-node-toggle"),
            contentAlignment = Alignment.Center,
        ) {
            // Pointing down when open and rotated -90° (pointing right) when closed.
            Icon(
                NccIcons.chevronDown,
                null,
                Modifier.size(16.dp).rotate(if (isOpen) 0f else -90f),
                BkColor.muted,
            )
        }
        // The rest of the row is a single checkbox-role target that calls the caller's group
        // toggle.
        Row(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = rowHeight)
                .clickable(role = Role.Checkbox, onClick = onToggleSelect)
                .testTag("batch-node-select"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NccCheckboxMark(state)
            NccText(
                name,
                Modifier.weight(1f),
                maxLines = 1,
                style = nccTextStyle(
                    size = NccFont.size(NccFont.Style.Meta, layout) + 1,
                    weight = if (level == 0) FontWeight.Bold else FontWeight.SemiBold,
                    color = BkColor.ink,
                ),
            )
            // For example, 2 of 5 slugs selected shows "2/5" in azure; none selected shows "0/5"
            // in the faint colour.
            NccText(
                "$selected/${slugs.size}",
                style = nccTextStyle(
                    size = NccFont.size(NccFont.Style.Caption, layout),
                    weight = FontWeight.SemiBold,
                    color = if (state == NccCheckState.Off) BkColor.faint else BkColor.azure,
                    mono = true,
                ),
            )
        }
    }
}

// Batch pricing screen: a selectable leaf row,
// a few small state setters used by the screen, and a generic rethrow helper.

@Composable
private fun LeafRow(name: String, selected: Boolean, onToggle: () -> Unit) {
    // Leaf rows are slightly shorter than node headers on compact layouts (38.dp against 40.dp).
    val nlc = nccLayout()
    // A short hairline sits in the chevron column before the checkbox.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = nlc.pick(38.dp, 40.dp, 40.dp))
            .clickable(onClick = onToggle, onClickLabel = null, role = Role.Checkbox)
            .semantics { this.selected = selected }
            .testTag("batch-leaf"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The hairline is CHEVRON_COLUMN / 2 - 4.dp = 14 - 4 = 10.dp wide, so it shrinks or grows
        // with the chevron column.
        Box(
            Modifier
                .width(CHEVRON_COLUMN / 2 - 4.dp)
                .height(1.dp)
                .background(BkColor.line2)
        )
        // Leaves are two-state, while node headers can show Partial.
        NccCheckboxMark(state = if (selected) NccCheckState.On else NccCheckState.Off)
        NccText(
            name,
            maxLines = 1,
            style = nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc) + 0.5f, color = BkColor.ink)
        )
        // The spacer takes the remaining width so the whole full-width row stays clickable past
        // the name.
        Spacer(Modifier.weight(1f))
    }
}

/**
 * One-line setters that write the holder's value; a write schedules recomposition of every reader.
 */
private fun setPricing(state: MutableState<BatchPricingData?>, value: BatchPricingData?) { state.value = value }
private fun setTreeSelection2(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setTreeSelection5(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setSedanNet(state: MutableState<String>, value: String) { state.value = value }
private fun setFromSet(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setToSet(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setMessage(state: MutableState<String?>, value: String?) { state.value = value }
private fun setPricingString20(state: MutableState<String?>, value: String?) { state.value = value }
private fun setToast(state: MutableState<BkToastData?>, value: BkToastData?) { state.value = value }
private fun setMinivanNet(state: MutableState<String>, value: String) { state.value = value }
/**
 * One-line readers used by batchPricingItem; like the getters above, they register the read with
 * Compose.
 */
private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
private fun errorOf(state: MutableState<String?>): String? = state.value
private fun departuresOf(state: MutableState<Set<String>>): Set<String> = state.value
private fun setDepartures(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun destinationsOf(state: MutableState<Set<String>>): Set<String> = state.value
private fun setDestinations(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

/**
 * Listino a gruppi: partenze e destinazioni scelte nell'albero, un prezzo unico, il piano in
 * fondo e l'anteprima che invia le tratte in approvazione.
 */
@Composable
fun BatchPricingScreen(
    api: NccApi,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(),
) {
    // Full screen: loads the batch data once, recomputes the plan from current state, shows the
    // footer only once data exists, and overlays a toast and the preview sheet.
    StatusBarIcons(dark = true)
    // The loaded data is only remembered, not saved, so it reloads after recreation, while the
    // selections and prices below are saveable.
    val pricing = remember { mutableStateOf<BatchPricingData?>(null) }
    // Busy starts true so the first frame shows the spinner rather than the error state.
    val busy = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf<String?>(null) }
    val fromSet = rememberSaveable { mutableStateOf(setOf<String>()) }
    val toSet = rememberSaveable { mutableStateOf(setOf<String>()) }
    val sedanNet = rememberSaveable { mutableStateOf("") }
    val minivanNet = rememberSaveable { mutableStateOf("") }
    // The return flag starts set, so by default each pair is also planned in reverse.
    val alsoReturn = rememberSaveable { mutableStateOf(true) }
    // Confirm, submitting and toast are plain remember state, so an open sheet or toast does not
    // survive recreation.
    val confirm = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, the load runs once each time the screen enters composition.
    LaunchedEffect(Unit) { loadBatchPricing(busy, api, pricing, message) }

    val data = getPricing(pricing)
    // The plan is recomputed on every recomposition and stays null until the data arrives, which
    // also keeps the footer hidden.
    val plan = data?.let { computeBatchPlan(fromSet.value, toSet.value, isAlsoReturn(alsoReturn), it.existingPairs) }
    Box(Modifier.fillMaxSize()) {
        NccPage(
            contentPadding = contentPadding,
            header = { NccPushHeader(title = "Listino a gruppi", onBack = onBack) },
            footer = plan?.let { p -> { batchBottomBarContent(p, sedanNet, minivanNet, confirm) } },
        ) {
            // One fixed-key item holds all of the content, whether spinner, error or the two
            // panes.
            item(key = "content") {
                batchPricingItem(data, api, fromSet, toSet, sedanNet, minivanNet, alsoReturn, busy, message, pricing)
            }
        }
        // Lifted above the bottom inset plus 18.dp; dismissing clears the holder.
        BkToast(
            getToast(toast),
            onDismiss = { toast.value = null },
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = contentPadding.calculateBottomPadding() + 18.dp),
        )
    }

    // The sheet appears only while confirming and only with both data and a plan available.
    if (isConfirming(confirm) && data != null && plan != null) {
        BatchPreviewSheet(plan, data.locations, isSubmitting(submitting),
            onConfirm = {
                scope.launch {
                    // Launched in the screen's scope, so the request continues if the sheet
                    // recomposes, and its result updates the same holders.
                    submitBatchPricing(api, pricing, submitting, fromSet, toSet, sedanNet, minivanNet, alsoReturn, confirm, toast)
                }
            },
            // While a submission runs the sheet stays open.
            onDismiss = { if (!isSubmitting(submitting)) setConfirming(confirm, false) },
        )
    }
}

/** Anteprima del piano: le tratte nuove (nome → nome), l'avviso per quelle saltate, l'invio. */
@Composable
private fun BatchPreviewSheet(
    plan: BatchPlan,
    locations: List<BatchLocation>,
    running: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Slug → name lookup, rebuilt only when the locations list changes.
    val names = remember(locations) { locations.associate { it.slug to it.name } }
    // The primary button shows loading and is disabled while the request runs, so a second tap
    // cannot start another submit.
    NccSheetScaffold(
        title = "Anteprima",
        onDismiss = onDismiss,
        primary = {
            NccButton(
                "Invia in approvazione", onConfirm, NccButtonStyle.Navy,
                isLoading = running, enabled = !running, testTag = "batch-confirm",
            )
        },
    ) {
        // The count matches the plan's new pairs, which are also listed below in plan order.
        NccText(batchPreviewCountLabel(plan.newPairs.size), style = nccFont(NccFont.Style.Body, BkColor.ink))
        // A slug missing from the locations falls back to the raw slug text.
        plan.newPairs.forEach { pair ->
            NccText("${names[pair.from] ?: pair.from} → ${names[pair.to] ?: pair.to}", style = nccFont(NccFont.Style.Meta, BkColor.muted))
        }
        // The amber notice appears only when some pairs are already priced.
        if (plan.skipped > 0) NccNotice(NccNoticeTone.Amber, icon = Icons.Outlined.Info, text = batchSkipWarning(plan.skipped))
    }
}

/** Re-throws [t] unchanged, typed as [T]. */
@Suppress("TooGenericExceptionThrown", "TooGenericExceptionCaught", "UNCHECKED_CAST")
private fun <T : Throwable> rethrow(t: Throwable): Nothing = throw t as T
