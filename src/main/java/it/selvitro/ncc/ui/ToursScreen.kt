/*
 * Shows the operator's tour catalogue grouped by region and lets them set net sedan and minivan
 * prices for each departure. ToursScreen keeps all state in remembered MutableStates and passes
 * them to plain suspend helpers (load, submit) and to one lazy list item. That item shows the
 * loaded list, a faded placeholder while loading, or an error state. The first load waits 1.5 s
 * and retries once if nothing has loaded yet. Tapping a departure sets sheetTarget, which opens
 * TourPriceSheet; a successful save reloads quietly, closes the sheet and shows a toast.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.TourCatalogEntry
import it.selvitro.ncc.data.TourDeparture
import java.util.Locale
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPushHeader
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.draw.alpha
import it.selvitro.core.design.BkChipTone
import it.selvitro.ncc.data.TourPriceBody
import it.selvitro.ncc.design.NccErrorState
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.outlined.Info
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccSectionTitle
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle
import it.selvitro.ncc.design.NccAccordionCard
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.nccFont
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import it.selvitro.ncc.design.NccRadius
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import it.selvitro.ncc.design.NccIcons
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccPriceChip
import it.selvitro.ncc.design.NccSheetScaffold
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import it.selvitro.ncc.design.NccTextField

/**
 * Runs one price submission against caller-owned states. It sets the busy flag, clears the old
 * error and parses both net strings with pricingParse, so a field it cannot read goes through as
 * null. It then awaits onSubmit and drops the flag; onSubmit returns null on success or a message
 * to show.
 */
private suspend fun submitTourPrices(
    onSubmit: suspend (
        Double?,
        Double?,
    ) -> String?,
    isSubmitting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    sedanNet: MutableState<String>,
    minivanNet: MutableState<String>,
) {
    isSubmitting.value =
        true
    errorMessage.value =
        null
    val sedanValue =
        pricingParse(sedanNet.value)
    val minivanValue =
        pricingParse(minivanNet.value)
    val result =
        onSubmit(
            sedanValue,
            minivanValue,
        )
    isSubmitting.value =
        false
    // Only a non-null result is an error message to show
    if (result != null) {
        errorMessage.value =
            result
    }
}

/**
 * Reloads into a non-null catalogue state through NccApi.loadTours, with the loading flag raised.
 */
private suspend fun reloadTours(
    api: NccApi,
    isLoading: MutableState<Boolean>,
    tours: MutableState<List<TourCatalogEntry>>,
    operatorRegion: MutableState<String?>,
    errorMessage: MutableState<String?>,
) {
    api.loadTours(
        isLoading = isLoading,
        tours = tours,
        operatorRegion = operatorRegion,
        errorMessage = errorMessage,
        showLoading = true,
    )
}

/**
 * One sample tour with one active departure. toursItem draws it at 0.4 alpha during the first
 * load, with null callbacks, so it can be neither expanded nor priced.
 */
private val TOURS_PLACEHOLDER = listOf(
    TourCatalogEntry(
        experienceId = "a",
        title = "Tour della Costiera al tramonto",
        slug = "tramonto",
        region = "sorrento",
        durationHours = 4.0,
        locationSlug = "sorrento",
        departures = listOf(
            TourDeparture(
                slug = "mattina",
                label = "Partenza mattina",
                pickupTime = "09:00",
                sedanNet = 200.0,
                sedanTotal = 260.0,
                minivanNet = 240.0,
                minivanTotal = 312.0,
                active = true
            )
        )
    )
)

/** Formats a duration as whole hours ("4h") or with one decimal ("4.5h"). */
internal fun tourDurationLabel(hours: Double): String =
    if (hours % 1.0 == 0.0) "${hours.toInt()}h" else "${"%.1f".format(Locale.US, hours)}h"

/**
 * A departure counts as priced when it is active; e.g. three departures of which two are active
 * gives 2. PricedPill compares this with the departure count.
 */
internal fun tourPricedCount(tour: TourCatalogEntry): Int = tour.departures.count { it.active }

/** Key naming one departure of a tour. */
internal fun tourPriceTargetKey(tour: TourCatalogEntry, departure: TourDeparture): String =
    "${tour.experienceId}|${departure.slug}"

/**
 * Split [tours] into labelled [TourRegionSection]s of consecutive tours sharing
 * a region. The operator's own region is labelled "La tua regione"; tours with
 * no region fall under "Altri tour".
 */
internal fun groupToursByRegion(
    tours: List<TourCatalogEntry>,
    operatorRegion: String?
): List<TourRegionSection> {
    // Sections keep input order, and only consecutive tours are grouped. Regions [a, a, b, a] give
    // three sections a, b, a, and the two a sections share one key.
    val sections = mutableListOf<TourRegionSection>()
    // Null both before the first tour and for tours without a region.
    var currentRegion: String? = null
    var currentTours = mutableListOf<TourCatalogEntry>()
    // Forces the first tour to open a run even when its region is null, which equals the initial
    // currentRegion.
    var started = false

    // Emits the open run as a section. An empty run adds nothing, so the call made for the first
    // tour is harmless and an empty input returns an empty list.
    fun flush() {
        if (currentTours.isEmpty()) return
        // A null operatorRegion never matches, so a run of region-less tours is not marked home
        // when the operator's region is unknown.
        val mine = operatorRegion != null && currentRegion == operatorRegion
        val title = when {
            mine -> "La tua regione"
            else -> currentRegion ?: "Altri tour"
        }
        // Region-less runs get the key "none". The section takes currentTours by reference, which
        // is why a fresh list is made afterwards instead of clearing this one.
        sections += TourRegionSection(
            key = currentRegion ?: "none",
            title = title,
            tours = currentTours,
            isHome = mine
        )
        // A new list, because clear() would empty the list the section just received.
        currentTours = mutableListOf()
    }

    for (tour in tours) {
        // Any change of region, including to or from null, closes the current run and opens a new
        // one.
        if (!started || tour.region != currentRegion) {
            flush()
            currentRegion = tour.region
            started = true
        }
        currentTours += tour
    }
    // Emits the last run, which no later region change would close.
    flush()
    return sections
}

/**
 * True when at least one vehicle price parses, or the departure was already
 * active.
 */
internal fun tourPriceFormValid(
    sedanNet: String,
    minivanNet: String,
    wasActive: Boolean
): Boolean {
    // A field counts only when pricingParse gives a non-null value for it.
    val hasValidPrice = (pricingParse(sedanNet) != null) || (pricingParse(minivanNet) != null)
    // An already active departure stays saveable even when neither field parses; both prices are
    // then sent as null.
    return hasValidPrice || wasActive
}

/**
 * Screen entry point. All state lives here and is passed down; only the set of expanded cards uses
 * rememberSaveable, so it also survives configuration changes.
 */
@Composable
fun ToursScreen(api: NccApi, onBack: () -> Unit, contentPadding: PaddingValues = PaddingValues()) {
    StatusBarIcons(false)
    // Null means not loaded yet, which is distinct from a loaded empty catalogue; the latter shows
    // the empty state.
    val tours = remember { mutableStateOf<List<TourCatalogEntry>?>(null) }
    val operatorRegion = remember { mutableStateOf<String?>(null) }
    // Starts true so the first frame shows the placeholder instead of the error state.
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Non-null opens the price sheet for that tour and departure.
    val sheetTarget = remember { mutableStateOf<TourPriceTarget?>(null) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    // Holds the experienceIds of the expanded cards.
    val selection = rememberSaveable { mutableStateOf(emptySet<String>()) }

    // Keyed on Unit, so it runs once when the screen enters composition. The loading flag is
    // raised only while no list is held.
    LaunchedEffect(Unit) {
        load(api, isLoading, tours, operatorRegion, errorMessage, tours.value == null)
    }

    val list = tours.value
    Box(Modifier.fillMaxSize()) {
        NccPage(
            // Refresh is offered only once the catalogue has been loaded.
            onRefresh = if (list != null) {
                // remember(api) keeps one refresh lambda per api. Its showLoading is false because
                // a list is already on screen.
                remember(api) {
                    suspend { load(api, isLoading, tours, operatorRegion, errorMessage, false) }
                }
            } else {
                null
            },
            contentPadding = contentPadding,
            header = {
                NccPushHeader("Tours", onBack)
            }
        ) {
            // Adds the single "tours" item, which picks between content, placeholder and error
            // state.
            toursItem(list, selection, api, operatorRegion, sheetTarget, isLoading, errorMessage, tours)
        }
        // Dismissing the toast clears the state, and the toast sits 18dp above the content's
        // bottom padding.
        BkToast(
            toast.value,
            { toast.value = null },
            Modifier.align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding() + 18.dp)
        )
    }

    // The sheet is composed only while a target is set. Its submit captures that target and calls
    // submit.
    sheetTarget.value?.let { target ->
        TourPriceSheet(
            target,
            { sheetTarget.value = null },
            { price, secondPrice ->
                submit(api, sheetTarget, isLoading, tours, operatorRegion, errorMessage, toast, target, price, secondPrice)
            }
        )
    }
}

/**
 * Thin accessors over MutableState.value used by the helpers below; each reads or writes the value
 * directly.
 */
private fun toursValue(state: MutableState<List<TourCatalogEntry>?>): List<TourCatalogEntry>? {
    return state.value
}

private fun regionValue(state: MutableState<String?>): String? {
    return state.value
}

private fun loadingValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorValue(state: MutableState<String?>): String? {
    return state.value
}

private fun priceTargetValue(state: MutableState<TourPriceTarget?>): TourPriceTarget? {
    return state.value
}

private fun toastValue(state: MutableState<BkToastData?>): BkToastData? {
    return state.value
}

private fun selectedValue(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

/**
 * Fetches the catalogue once. On success it writes the tours and the region and clears the error.
 * On failure it either reports the error or, when nothing has been loaded yet, retries once after
 * a delay. For example, if the first load fails and the retry fails too, the error is set, loading
 * becomes false and toursItem shows the error state.
 */
private suspend fun load(
    api: NccApi,
    loading: MutableState<Boolean>,
    tours: MutableState<List<TourCatalogEntry>?>,
    region: MutableState<String?>,
    error: MutableState<String?>,
    showLoading: Boolean,
    lastAttempt: Boolean = false,
) {
    // With showLoading false the flag is left unchanged. toursItem checks the flag only while the
    // list is still null.
    if (showLoading) setLoading(loading, true)
    try {
        val r = api.tours()
        setTours(tours, r.tours)
        setRegion(region, r.operatorRegion)
        setError(error, null)
    } catch (e: Exception) {
        // With a list already held, a failure keeps the old list and only sets the error message,
        // falling back to a fixed text when the exception has no message.
        if (lastAttempt || toursValue(tours) != null) setError(error, e.message ?: "Errore di caricamento.")
        else {
            // Nothing loaded yet: wait and try once more; the retry clears the loading flag itself.
            delay(1500)
            // lastAttempt is true here, so there is at most one retry.
            load(api, loading, tours, region, error, showLoading, lastAttempt = true)
            return
        }
    }
    // Reached after a success and after a failure that was reported.
    setLoading(loading, false)
}

/**
 * Saves one departure's prices and returns null on success or an error message for the sheet. Any
 * exception from the save becomes that message, and the target then stays set, so the sheet stays
 * open.
 */
private suspend fun submit(
    api: NccApi,
    priceTarget: MutableState<TourPriceTarget?>,
    loading: MutableState<Boolean>,
    tours: MutableState<List<TourCatalogEntry>?>,
    region: MutableState<String?>,
    error: MutableState<String?>,
    toast: MutableState<BkToastData?>,
    target: TourPriceTarget,
    price: Double?,
    altPrice: Double?,
): String? = try {
    // The body identifies the departure by the tour's experienceId and the departure slug; either
    // price may be null.
    api.saveTourPrice(
        TourPriceBody(
            experienceId = target.tour.experienceId,
            departureSlug = target.departure.slug,
            netSedan = price,
            netMinivan = altPrice,
        ),
    )
    // The list is already loaded here, so a failing reload sets the screen error instead of
    // retrying, and the save is still reported as successful.
    load(api, loading, tours, region, error, showLoading = false)
    // The target is cleared only after the save succeeds, so a failed save keeps it for another
    // attempt, and after the reload, which runs in the sheet's scope and would be cancelled with it.
    setPriceTarget(priceTarget, null)
    // The toast is shown only after the save and the reload have completed.
    setToast(toast, BkToastData("Prezzo aggiornato — è già online sul sito", BkChipTone.Ok))
    null
} catch (e: Exception) {
    // Becomes the sheet's error notice text.
    e.message ?: "Salvataggio non riuscito"
}

/**
 * Emits one item keyed "tours". The branches are checked in order: a held list wins, even during a
 * refresh; otherwise the placeholder shows while loading; otherwise the error state shows, whose
 * retry raises the loading flag so the placeholder returns while it runs.
 */
private fun LazyListScope.toursItem(
    tours: List<TourCatalogEntry>?,
    selected: MutableState<Set<String>>,
    api: NccApi,
    region: MutableState<String?>,
    priceTarget: MutableState<TourPriceTarget?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    toursState: MutableState<List<TourCatalogEntry>?>,
) {
    item("tours") {
        when {
            tours != null -> ToursContent(
                tours = tours,
                operatorRegion = regionValue(region),
                expandedTours = selectedValue(selected),
                onToggleExpand = remember(selected) {
                    {
                            k: String ->
                        setSelectedIds(
                            selected,
                            if (selectedValue(selected).contains(k)) selectedValue(selected) - k else selectedValue(
                                selected
                            ) + k
                        )
                    }
                },
                onSelectDeparture = remember { { t: TourCatalogEntry, d: TourDeparture -> setPriceTarget(priceTarget, TourPriceTarget(t, d)) } },
            )

            // Null callbacks leave the placeholder cards unable to toggle and their departure rows
            // unclickable.
            loadingValue(loading) -> ToursContent(
                tours = TOURS_PLACEHOLDER,
                operatorRegion = null,
                expandedTours = emptySet(),
                onToggleExpand = null,
                onSelectDeparture = null,
                modifier = Modifier.alpha(0.4f),
            )

            else -> NccErrorState(
                title = "Impossibile caricare i tour",
                message = errorValue(error),
                onRetry = remember(api) { suspend { load(api, loading, toursState, region, error, showLoading = true) } },
                modifier = Modifier.padding(top = 40.dp),
            )
        }
    }
}

// Il catalogo tour dell'operatore, raggruppato per regione. Ogni tour si espande
// sulle sue partenze, da cui si sceglie quella da prezzare. Le modifiche al prezzo
// vanno subito sul sito.
@Composable
private fun ToursContent(
    tours: List<TourCatalogEntry>,
    operatorRegion: String?,
    expandedTours: Set<String>,
    onToggleExpand: ((String) -> Unit)?,
    onSelectDeparture: ((TourCatalogEntry, TourDeparture) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(18.dp)) {
        NccSectionTitle("I tuoi tour")
        // A loaded but empty catalogue shows only the empty state, without the pricing notice.
        if (tours.isEmpty()) {
            NccEmptyState(
                icon = Icons.AutoMirrored.Filled.DirectionsWalk,
                title = "Nessun tour a catalogo",
                message = "Quando un tour con partenze dichiarate entra a catalogo, comparirà qui pronto da prezzare.",
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
                // The grouping is recomputed on each recomposition from the current list and
                // operator region.
                for (section in groupToursByRegion(tours, operatorRegion)) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        RegionSectionHeader(section)
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Expansion is looked up by experienceId. The departure callback is
                            // bound to this entry, and a null callback stays null so the rows are
                            // not clickable.
                            for (entry in section.tours) TourCard(
                                entry = entry,
                                isOpen = entry.experienceId in expandedTours,
                                onToggle = { onToggleExpand?.invoke(entry.experienceId) },
                                onSelectDeparture = onSelectDeparture?.let { { departure -> it(entry, departure) } },
                            )
                        }
                    }
                }
            }
            // The same 1.2 factor is used for the gross hints in the price sheet.
            NccNotice(
                tone = NccNoticeTone.Info,
                icon = Icons.Outlined.Info,
                text = "Il prezzo cliente = netto × 1,2. Le modifiche vanno subito sul sito.",
            )
        }
    }
}

// Header drawn above each tour region section: the section's title in a row,
// with a pin icon and a region pill for the home section.
@Composable
private fun RegionSectionHeader(section: TourRegionSection) {
    // The layout class scales the pin icon and the label font.
    val nlc = nccLayout()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (section.isHome) {
            // The pin is the Body font size plus 3, in dp.
            Icon(
                Icons.Filled.PinDrop,
                contentDescription = null,
                tint = BkColor.azure,
                modifier = Modifier.size((NccFont.size(NccFont.Style.Body, nlc) + 3).dp),
            )
        }
        // Marked as a heading for accessibility; home sections use azure text and the others muted
        // text.
        NccText(
            text = section.title.uppercase(),
            modifier = Modifier.semantics { heading() },
            style = nccTextStyle(
                NccFont.size(NccFont.Style.CardLabel, nlc) + 1,
                FontWeight.Bold,
                color = if (section.isHome) BkColor.azure else BkColor.muted,
                tracking = 0.6f,
            ),
        )
        if (section.isHome) {
            // Home sections show this pill next to a title that already reads the same.
            NccPill("La tua regione", tone = BkChipTone.Azure)
        }
    }
}

/*
 * Draws one tour as an accordion card: the header holds the thumbnail, title,
 * meta line and priced pill; the body lists the departure rows.
 */
@Composable
private fun TourCard(
    entry: TourCatalogEntry,
    isOpen: Boolean,
    onToggle: () -> Unit,
    onSelectDeparture: ((TourDeparture) -> Unit)?,
) {
    val nlc = nccLayout()
    // On compact layouts the pill goes inside the weighted summary row; otherwise it sits after it
    // in the header.
    val compactSummary = nlc == NccLayoutClass.Compact
    // Active departures, compared against the total in PricedPill.
    val pricedCount = tourPricedCount(entry)

    // Every card shares the same test tag.
    NccAccordionCard(
        expanded = isOpen,
        onToggle = onToggle,
        testTag = "tours-card-toggle",
        header = {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TourThumbnail(entry)
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    NccText(
                        entry.title,
                        maxLines = 2,
                        style = nccFont(NccFont.Style.RowTitle, BkColor.ink),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        val metaStyle = nccFont(NccFont.Style.Meta, BkColor.muted)
                        // The duration is omitted when it is null; e.g. 4.5 reads "4.5h".
                        entry.durationHours?.let { hours ->
                            NccText(tourDurationLabel(hours), style = metaStyle)
                        }
                        // One departure reads "partenza"; any other count, including 0, reads
                        // "partenze".
                        NccText(
                            "\u00b7 ${entry.departures.size} partenz${if (entry.departures.size == 1) "a" else "e"}",
                            style = metaStyle,
                        )
                    }
                }
                // Compact layouts keep the pill inside the summary row.
                if (compactSummary) {
                    PricedPill(entry = entry, pricedCount = pricedCount)
                }
            }
            if (!compactSummary) {
                // On wider layouts the pill is placed outside the weighted row, so it sits at the
                // header's trailing edge.
                PricedPill(entry = entry, pricedCount = pricedCount)
            }
        },
        content = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(nlc.pick(10.dp, 12.dp, 14.dp)),
            ) {
                // Rows follow the order of the departures. Each click lambda is remembered per
                // callback and departure, and it is null when no callback is given.
                entry.departures.forEach { dep ->
                    val onSelect: (() -> Unit)? = onSelectDeparture?.let { sink ->
                        remember(sink, dep) { { sink(dep) } }
                    }
                    DepartureRow(departure = dep, onClick = onSelect)
                }
            }
        },
    )
}

// Two private composables of the tours screen: one shows the count of departures
// still to price as a pill, the other draws the tour's thumbnail with a walking
// icon and the optional image on top of it.

@Composable
private fun PricedPill(entry: TourCatalogEntry, pricedCount: Int) {
    // Shows how many departures are still unpriced; e.g. 3 departures with 1 active gives "2 da
    // prezzare". A tour with no departures shows "tutte prezzate".
    if (pricedCount < entry.departures.size) {
        NccPill("${entry.departures.size - pricedCount} da prezzare", BkChipTone.Amber)
    } else {
        NccPill("tutte prezzate", BkChipTone.Ok)
    }
}

/** Fallback icon, coperta dall'immagine del tour quando presente. */
@Composable
private fun TourThumbnail(entry: TourCatalogEntry) {
    // The tile is 48, 52 or 56 dp depending on the layout class.
    val thumbSize = nccLayout().pick(48.dp, 52.dp, 56.dp)
    Box(
        Modifier.size(thumbSize).clip(RoundedCornerShape(NccRadius.tile)).background(BkColor.azure.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 45% of the tile; e.g. 48dp gives 21.6dp.
        Icon(
            Icons.AutoMirrored.Filled.DirectionsWalk, null, modifier = Modifier.size(thumbSize * 0.45f), tint = BkColor.azure,
        )
        // A non-blank URL draws the cropped image over the icon in the same box; a blank or null
        // URL leaves only the icon.
        entry.imageUrl?.takeIf { it.isNotBlank() }?.let { url ->
            AsyncImage(
                model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Draws one departure as a bordered row with a clock tile, the label and the optional pickup time,
 * the two price chips and a chevron; the whole row is clickable only when onClick is non-null.
 */
@Composable
private fun DepartureRow(departure: TourDeparture, onClick: (() -> Unit)?) {
    // The two price chips share the main line on wider layouts. On
    // compact widths the chips drop to a second line below the label.
    val layout = nccLayout()
    // Compact layouts move the chips below the label.
    val chipsBelow = layout == NccLayoutClass.Compact

    // One shape is shared by the clip, the background and the border, so all three match.
    val shape = RoundedCornerShape(NccRadius.tile)

    // Local composable, so the same chip pair can be placed in either position.
    @Composable
    fun priceChips() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            TourPriceChip("Berlina", departure.sedanNet)
            TourPriceChip("Minivan", departure.minivanNet)
        }
    }

    // Inactive departures get a half-alpha amber border, and the others the line colour. The
    // clickable modifier is applied before the padding, so the padded area is clickable too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.card, shape)
            .border(
                width = 1.dp,
                color = if (departure.active) BkColor.line else BkColor.amber.copy(alpha = 0.5f),
                shape = shape,
            )
            .then(onClick?.let { Modifier.clickable(role = Role.Button, onClick = it) } ?: Modifier)
            .testTag("tours-departure-row")
            .padding(
                horizontal = layout.pick(compact = 10.dp, regular = 14.dp, wide = 14.dp),
                vertical = layout.pick(compact = 10.dp, regular = 10.dp, wide = 9.dp),
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Icon-tile prefix.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(
                        BkColor.azure.copy(alpha = 0.08f),
                        RoundedCornerShape(9.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The clock icon grows slightly with the layout class.
                Icon(
                    NccIcons.clock,
                    contentDescription = null,
                    tint = BkColor.azure,
                    modifier = Modifier.size(layout.pick(compact = 17.dp, regular = 18.dp, wide = 19.dp)),
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                NccText(
                    departure.label,
                    maxLines = 2,
                    style = nccTextStyle(
                        NccFont.size(NccFont.Style.RowTitle, layout),
                        FontWeight.SemiBold,
                        color = BkColor.ink,
                    ),
                )
                // The pickup line appears only when pickupTime is non-null.
                departure.pickupTime?.let { pickup ->
                    NccText(
                        "partenza $pickup",
                        style = nccFont(NccFont.Style.Caption, color = BkColor.muted),
                    )
                }
            }
            // On wider layouts the chips sit between the label column and the chevron.
            if (!chipsBelow) priceChips()
            // The chevron is drawn even when the row is not clickable, as in the placeholder.
            Icon(
                NccIcons.chevronRight,
                contentDescription = null,
                tint = BkColor.faint,
                modifier = Modifier.size(18.dp),
            )
        }

        // Chips under the label sit inside a leading padding equal to
        // the icon-tile footprint (32dp) plus its spacing (10dp) so they
        // line up with the text column above.
        if (chipsBelow) {
            Box(modifier = Modifier.padding(start = 42.dp), contentAlignment = Alignment.TopStart) {
                priceChips()
            }
        }
    }
}

/**
 * Price chip for a departure: shows the net price, or the "da prezzare"
 * placeholder when there is no net price yet.
 */
@Composable
private fun TourPriceChip(
    label: String,
    net: Double?,
) {
    // A null net shows the "da prezzare" text in place of a price. Chips stack on compact layouts.
    NccPriceChip(
        label,
        net?.let { pricingEur(it) },
        missing = "da prezzare",
        stacked = nccLayout() == NccLayoutClass.Compact,
    )
}

/**
 * Sheet for pricing a departure with sedan and minivan net prices. The submit
 * button stays disabled while the form is invalid or a save is running.
 */
@Composable
private fun TourPriceSheet(
    target: TourPriceTarget,
    onDismiss: () -> Unit,
    onSubmit: suspend (sedan: Double?, minivan: Double?) -> String?,
) {
    // Coroutines launched here are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val departure = target.departure
    // The field starts from the current net, formatted by pricingPlain, or from an empty string
    // when there is none.
    val sedanState = remember { mutableStateOf(departure.sedanNet?.let { pricingPlain(it) } ?: "") }
    var sedan by sedanState
    val minivanState = remember { mutableStateOf(departure.minivanNet?.let { pricingPlain(it) } ?: "") }
    var minivan by minivanState
    var busy by remember { mutableStateOf(false) }
    // Shared with the body, which shows the notice whenever the value is non-null.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Re-evaluated on every recomposition as the fields change.
    val canSubmit = tourPriceFormValid(
        sedanNet = sedan,
        minivanNet = minivan,
        wasActive = departure.active,
    )
    // Both fields use a decimal keyboard.
    val keyboard = KeyboardOptions(keyboardType = KeyboardType.Decimal)

    NccSheetScaffold(
        title = "Prezza partenza",
        onDismiss = onDismiss,
        primary = {
            NccButton(
                title = "Salva e pubblica",
                onClick = {
                    scope.launch {
                        // busy disables the button and shows its loading state, which blocks a
                        // second tap during the save.
                        busy = true
                        // Both fields are trimmed and then parsed. A null result clears the
                        // previous error; on success submit also clears sheetTarget, which removes
                        // the sheet.
                        error = onSubmit(pricingParse(sedan.trim()), pricingParse(minivan.trim()))
                        busy = false
                    }
                },
                style = NccButtonStyle.Navy,
                isLoading = busy,
                enabled = canSubmit && !busy,
            )
        },
        content = {
            priceSheetBody(target, keyboard, sedanState, minivanState, errorState)
        },
    )
}

// This part of the ToursScreen file holds the body of the price sheet: the tour
// title and departure, the berlina and minivan price fields with their gross hints,
// the notice that the saved price is live and the error notice, if any.
@Composable
private fun ColumnScope.priceSheetBody(
  target: TourPriceTarget,
  options: KeyboardOptions,
  berlinaState: MutableState<String>,
  minivanState: MutableState<String>,
  errorState: MutableState<String?>,
) {
  // These delegates write back into states owned by TourPriceSheet, so its validity check sees
  // each edit.
  var berlinaText by berlinaState
  var minivanText by minivanState
  val error by errorState

  Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
    NccText(
      target.tour.title,
      style = nccTextStyle(18f, FontWeight.Bold, color = BkColor.azure),
    )
    NccText(
      target.departure.label,
      style = nccTextStyle(14f, FontWeight.Medium, color = BkColor.muted),
    )
  }

  // Two columns of equal weight hold the two fields side by side.
  Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      NccTextField(
        label = "Netto Berlina (€)",
        value = berlinaText,
        onValueChange = {
          berlinaText = it
        },
        placeholder = "Es. 200",
        icon = NccIcons.eurosign,
        iconTint = BkColor.ok,
        keyboardOptions = options,
      )
      // Gross price preview: net plus 20%.
      pricingParse(berlinaText)?.let { GrossHint("Cliente Berlina: ${pricingEur(it * 1.2)}") }
    }
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      NccTextField(
        label = "Netto Minivan (€)",
        value = minivanText,
        onValueChange = {
          minivanText = it
        },
        placeholder = "Es. 260",
        icon = NccIcons.eurosign,
        iconTint = BkColor.ok,
        keyboardOptions = options,
      )
      // Shown only when the text parses; e.g. 260 gives a gross of 312.
      pricingParse(minivanText)?.let { GrossHint("Minivan: ${pricingEur(it * 1.2)}") }
    }
  }

  NccNotice(
    tone = NccNoticeTone.Ok,
    icon = Icons.Filled.Verified,
    text = "Il prezzo salvato è già live sul sito: nessuna approvazione, il tour è già a catalogo.",
  )

  // Shows the message returned by the last failed submit.
  error?.let {
    NccNotice(
      tone = NccNoticeTone.Danger,
      icon = Icons.Filled.Warning,
      text = it,
    )
  }
}

// Small muted hint shown under a price field.
@Composable
private fun GrossHint(text: String) {
    // Indented 2dp from the field's start.
    NccText(
        text,
        Modifier.padding(start = 2.dp),
        style = nccTextStyle(13f, FontWeight.Medium, BkColor.muted),
    )
}

/**
 * Setters that write straight to a MutableState's value.
 */
private fun setCatalog(state: androidx.compose.runtime.MutableState<List<TourCatalogEntry>>, list: List<TourCatalogEntry>) {
    state.value = list
}

private fun setQuery(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

private fun setRegion(state: androidx.compose.runtime.MutableState<String?>, s: String?) {
    state.value = s
}

private fun setPriceTarget(
    state: androidx.compose.runtime.MutableState<TourPriceTarget?>,
    target: TourPriceTarget?,
) {
    state.value = target
}

private fun setToast(
    state: androidx.compose.runtime.MutableState<BkToastData?>,
    data: BkToastData
) {
    state.value = data
}

private fun setSelectedIds(state: androidx.compose.runtime.MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

private fun setPriceInput(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

private fun setPriceLabel(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

internal fun setPriceNote(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

/**
 * Pairs the tour with the chosen departure; non-null in sheetTarget opens the sheet.
 */
private data class TourPriceTarget(val tour: TourCatalogEntry, val departure: TourDeparture)

private fun setTours(state: MutableState<List<TourCatalogEntry>?>, list: List<TourCatalogEntry>) {
    state.value = list
}

private fun setError(state: MutableState<String?>, message: String?) {
    state.value = message
}

/** [load] for a screen that keeps the catalogue as a non-null list. */
private suspend fun NccApi.loadTours(
    isLoading: MutableState<Boolean>,
    tours: MutableState<List<TourCatalogEntry>>,
    operatorRegion: MutableState<String?>,
    errorMessage: MutableState<String?>,
    showLoading: Boolean,
) {
    // This copy is never null, so load treats the catalogue as already loaded: a failure sets the
    // error at once, with no delayed retry.
    val loaded = mutableStateOf<List<TourCatalogEntry>?>(tours.value)
    load(this, isLoading, loaded, operatorRegion, errorMessage, showLoading)
    // After a failure the copy still holds the old list, so the caller's tours stay unchanged.
    loaded.value?.let { tours.value = it }
}
