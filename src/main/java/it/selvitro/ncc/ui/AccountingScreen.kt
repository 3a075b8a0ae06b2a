/*
 * Shows the operator's accounting in three tabs: a yearly summary by month and by supplier, the
 * selected month's services grouped by day, and the dues still to settle. All state lives in the
 * screen as remembered holders, and the top-level suspend functions get those holders and write
 * their results back into them, so a load started by one tap can see the indices another tap has
 * moved. Month and year are held as positions in the lists of the last response, and each load
 * maps them back to the positions of the same month or year in the new lists. A failure before
 * anything is shown becomes the error state, and later failures become toasts. Supplier months are
 * cached per row key and cleared whenever a whole new response arrives.
 */
package it.selvitro.ncc.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.AccountingDue
import it.selvitro.ncc.data.AccountingMonthSummary
import it.selvitro.ncc.data.AccountingResponse
import it.selvitro.ncc.data.AccountingService
import it.selvitro.ncc.data.AccountingYearSupplier
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.SettlementRow
import it.selvitro.ncc.data.accounting
import it.selvitro.ncc.data.settleDue
import it.selvitro.ncc.data.supplierSettlements
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccDates
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccFilterChip
import it.selvitro.ncc.design.NccFlowRow
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccMetricStrip
import it.selvitro.ncc.design.NccMetricTile
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPagerCard
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccSegmented
import it.selvitro.ncc.design.NccServiceRules.currency
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.NccSmallButton
import it.selvitro.ncc.design.NccSmallButtonStyle
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the accounting for the filter, month and year the indices point at in [months] and
 * [years]; the indices then follow those values in the new lists. A silent refresh keeps the
 * spinner off, and a failure over data already shown becomes a toast.
 */
internal suspend fun loadAccounting(
    months: List<AccountingMonthSummary>,
    years: List<String>,
    api: NccApi,
    supplierMonths: SnapshotStateMap<String, List<AccountingMonthSummary>>,
    isLoading: MutableState<Boolean>,
    monthIndex: MutableState<Int>,
    yearIndex: MutableState<Int>,
    filter: MutableState<String?>,
    response: MutableState<AccountingResponse?>,
    expandedKey: MutableState<String?>,
    scope: CoroutineScope,
    toast: MutableState<BkToastData?>,
    errorMessage: MutableState<String?>,
    silentRefresh: Boolean,
) {
    // Only the first load and explicit retries show the spinner; a settle, for one, reloads
    // silently and leaves it off.
    if (!silentRefresh) isLoading.value = true
    // Out-of-range indices give null month and year, which asks the server for its default period;
    // this is how the first load runs, with empty lists.
    val month = months.getOrNull(monthIndex.value)?.month
    val year = years.getOrNull(yearIndex.value)
    // The positions and filter as they were when the request left, for the staleness check after
    // the call.
    val requested = Triple(monthIndex.value, yearIndex.value, filter.value)
    try {
        val res = api.accounting(filter.value ?: "all", month, year)
        // A month, year or filter picked while this ran has its own load; this answer is dropped.
        if (requested != Triple(monthIndex.value, yearIndex.value, filter.value)) {
            // The spinner is cleared on this path too, so a dropped answer never leaves it stuck
            // on.
            isLoading.value = false
            return
        }
        // Supplier months are cached for the old figures; the open row is fetched again below.
        supplierMonths.clear()
        response.value = res
        errorMessage.value = null
        // The month is looked up by key, because the new list may be ordered or filled
        // differently. On the first load the month is null, nothing matches, indexOfFirst gives -1
        // and the index becomes 0.
        monthIndex.value = res.months.indexOfFirst { it.month == month }.coerceAtLeast(0)
        // With no year requested, the summary's year is looked up instead. If neither is in the
        // list, indexOf gives -1 and the first year is taken.
        yearIndex.value = res.years.indexOf(year ?: res.yearSummary?.year).coerceAtLeast(0)
        // The first load names no month: the detail of the month now selected follows.
        if (res.monthDetail == null) loadMonth(api, response, monthIndex, yearIndex, filter, toast)
        // The expanded supplier's months are fetched again in a separate coroutine, so this load
        // finishes without waiting for them, and they are asked for in the year of this request.
        expandedKey.value?.let { key -> scope.launch { loadSupplierMonths(supplierMonths, api, toast, key, year) } }
    } catch (e: Exception) {
        // With nothing on screen yet the failure becomes the error page; with data already shown,
        // that data stays and only a toast reports the failure.
        if (response.value == null) errorMessage.value = e.message ?: "Errore di caricamento."
        else toast.value = BkToastData(e.message ?: "Aggiornamento non riuscito", BkChipTone.Danger)
    }
    // Reached after success and after failure alike, so the spinner goes off either way.
    isLoading.value = false
}

/** Switches to the year at [yearIndex], keeping the calendar month when that year has it. */
internal suspend fun loadYear(
    years: List<String>,
    months: List<AccountingMonthSummary>,
    api: NccApi,
    supplierMonths: SnapshotStateMap<String, List<AccountingMonthSummary>>,
    yearIndex: MutableState<Int>,
    monthIndex: MutableState<Int>,
    filter: MutableState<String?>,
    response: MutableState<AccountingResponse?>,
    expandedKey: MutableState<String?>,
    toast: MutableState<BkToastData?>,
) {
    // An index past the list ends here without a call.
    val year = years.getOrNull(yearIndex.value) ?: return
    // Keeps only the part of the month key after its first dash, so for a key ending in "-03" the
    // new year's list is searched for a month ending in "-03". With no month selected, nothing
    // matches and the first month is taken.
    val mm = months.getOrNull(monthIndex.value)?.month?.substringAfter('-')
    try {
        // No month is asked for, so this answer carries the year and its month list; the month
        // detail comes from the loadMonth call below.
        val res = api.accounting(filter.value ?: "all", null, year)
        // The cached supplier months and the open row belong to the old year, and the cache key
        // does not include the year, so both are reset.
        supplierMonths.clear()
        expandedKey.value = null
        // Set before the response and before loadMonth, because loadMonth reads both the index and
        // the new response to choose its month and year.
        monthIndex.value = res.months.indexOfFirst { it.month.endsWith("-$mm") }.coerceAtLeast(0)
        response.value = res
        loadMonth(api, response, monthIndex, yearIndex, filter, toast)
    } catch (e: Exception) {
        toast.value = BkToastData(e.message ?: "Caricamento dell'anno non riuscito", BkChipTone.Danger)
    }
}

/** Loads the detail of the month at [monthIndex] of the shown year. */
internal suspend fun loadMonth(
    api: NccApi,
    response: MutableState<AccountingResponse?>,
    monthIndex: MutableState<Int>,
    yearIndex: MutableState<Int>,
    filter: MutableState<String?>,
    toast: MutableState<BkToastData?>,
) {
    // Before any response there are no months to index, so nothing loads.
    val current = response.value ?: return
    // Captured before the call, so a month picked during the call can be detected afterwards.
    val index = monthIndex.value
    val month = current.months.getOrNull(index)?.month ?: return
    try {
        // The year is taken from the current response's year list at the current year position.
        val res = api.accounting(filter.value ?: "all", month, current.years.getOrNull(yearIndex.value))
        // Another month picked while this ran has its own load; this answer is dropped.
        if (index != monthIndex.value) return
        response.value = res
    } catch (e: Exception) {
        toast.value = BkToastData(e.message ?: "Caricamento del mese non riuscito", BkChipTone.Danger)
    }
}

/** Months of one supplier (filter [key]) in [year], cached under the key. */
internal suspend fun loadSupplierMonths(
    supplierMonths: SnapshotStateMap<String, List<AccountingMonthSummary>>,
    api: NccApi,
    toast: MutableState<BkToastData?>,
    key: String,
    year: String?,
) {
    try {
        // Only the month list of the answer is kept. On failure no entry is written, so the row's
        // toggle, which fetches only when the key is missing, tries again next time.
        supplierMonths[key] = api.accounting(key, null, year).months
    } catch (e: Exception) {
        toast.value = BkToastData(e.message ?: "Mesi non disponibili", BkChipTone.Danger)
    }
}

/** Settles a due; the row shows as settling until the call and the silent reload are over. */
internal fun settle(
    scope: CoroutineScope,
    settlingId: MutableState<String>,
    api: NccApi,
    toast: MutableState<BkToastData?>,
    months: List<AccountingMonthSummary>,
    years: List<String>,
    supplierMonths: SnapshotStateMap<String, List<AccountingMonthSummary>>,
    isLoading: MutableState<Boolean>,
    monthIndex: MutableState<Int>,
    yearIndex: MutableState<Int>,
    filter: MutableState<String?>,
    response: MutableState<AccountingResponse?>,
    expandedKey: MutableState<String?>,
    errorMessage: MutableState<String?>,
    due: AccountingDue,
) {
    // The due id marks the row as busy, and DueRow disables its button while the id matches; an
    // empty string means no row is settling.
    settlingId.value = due.id
    scope.launch {
        try {
            api.settleDue(due.id)
            // The toast reports success before the reload, so a failing reload only adds its own
            // toast afterwards.
            toast.value = BkToastData("Saldato: " + currency(due.amount))
            // The months and years passed in are the lists from the composition that built this
            // call; the reload uses them to map the selected positions back to keys.
            loadAccounting(months, years, api, supplierMonths, isLoading, monthIndex, yearIndex, filter, response, expandedKey, scope, toast, errorMessage, silentRefresh = true)
        } catch (e: Exception) {
            toast.value = BkToastData(e.message ?: "Saldo non riuscito", BkChipTone.Danger)
        }
        // Cleared after both success and failure, so the row's button comes back either way.
        settlingId.value = ""
    }
}

/** An accounting row opens as the ride it stands for, looked up among that day's services. */
private suspend fun openRide(api: NccApi, s: AccountingService, onShowRide: (ServiceCard) -> Unit, toast: MutableState<BkToastData?>) {
    // There is no lookup by id here: the whole day's services are fetched and searched for the
    // matching id, and a failed call counts the same as no match.
    val card = runCatching { api.services(s.date).services.firstOrNull { it.id == s.id } }.getOrNull()
    // Both a failed call and a missing service end in the same toast.
    if (card != null) onShowRide(card) else toast.value = BkToastData("Servizio non disponibile", BkChipTone.Danger)
}

/** Services of a month by day, in the order they come. */
internal fun accountingDayGroups(services: List<AccountingService>): List<AccountingDayGroup> =
    services.groupBy { it.date }.map { (day, items) -> AccountingDayGroup(NccDates.display(day) ?: day, items) }

// Contabilità: riepilogo dell'anno per fornitore, prenotazioni del mese per giorno, scadenze da saldare.
@Composable
fun AccountingScreen(
    api: NccApi,
    onBack: () -> Unit,
    onShowRide: (ServiceCard) -> Unit,
    contentPadding: PaddingValues = PaddingValues(),
) {
    // Dark status bar icons are turned off for this screen.
    StatusBarIcons(dark = false)
    val scope = rememberCoroutineScope()
    // Stays null until the first answer arrives; the body uses that to choose between the spinner,
    // the error page and the tabs.
    val response = remember { mutableStateOf<AccountingResponse?>(null) }
    // Starts true because the first load begins as soon as the screen appears.
    val isLoading = remember { mutableStateOf(true) }
    val monthIndex = remember { mutableStateOf(0) }
    val yearIndex = remember { mutableStateOf(0) }
    // null stands for every counterpart ("all").
    val filter = remember { mutableStateOf<String?>(null) }
    // Key of the supplier row whose months are open; null when every row is collapsed.
    val expandedKey = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Id of the due being settled; empty when none is.
    val settlingId = remember { mutableStateOf("") }
    // Months of each expanded supplier, keyed by the row key and cleared on every full reload.
    val supplierMonths = remember { mutableStateMapOf<String, List<AccountingMonthSummary>>() }
    var tab by remember { mutableStateOf(AccountingTab.Riepilogo) }
    // When set, the whole page is replaced by that supplier month's services.
    var drill by remember { mutableStateOf<MonthDrillTarget?>(null) }
    var consuntivoFor by remember { mutableStateOf<AccountingYearSupplier?>(null) }
    var movementsFor by remember { mutableStateOf<AccountingYearSupplier?>(null) }

    // Read once per recomposition, so every lambda built below captures the lists of this
    // response.
    val res = response.value
    val months = res?.months.orEmpty()
    val years = res?.years.orEmpty()
    // Lets the sheets report results through the screen's toast.
    val onOutcome: (String, BkChipTone) -> Unit = { m, tone -> toast.value = BkToastData(m, tone) }
    // Each tap launches its own lookup in the screen's scope.
    val openService: (AccountingService) -> Unit = { s -> scope.launch { openRide(api, s, onShowRide, toast) } }

    // Runs once. At that moment months and years are still empty, so the first request names
    // neither month nor year and the server's defaults are used.
    LaunchedEffect(Unit) {
        loadAccounting(months, years, api, supplierMonths, isLoading, monthIndex, yearIndex, filter, response, expandedKey, this, toast, errorMessage, silentRefresh = false)
    }

    // Enabled only while a month drill is shown; otherwise back goes to whatever handles it beyond
    // this screen.
    BackHandler(enabled = drill != null) { drill = null }

    Box(Modifier.fillMaxSize()) {
        // Copied to a local value so it can be smart-cast, because drill is a delegated property.
        val target = drill
        if (target != null) {
            MonthDrill(api, target, onBack = { drill = null }, onOpen = openService, contentPadding = contentPadding)
        } else NccPage(
            contentPadding = contentPadding,
            onRefresh = {
                reloadAccountingAfterRefresh(months, years, api, supplierMonths, isLoading, monthIndex, yearIndex, filter, response, expandedKey, scope, toast, errorMessage)
            },
            header = { NccPushHeader(title = "Contabilità", onBack = onBack) },
        ) {
            item(key = "tabs") {
                NccSegmented(AccountingTab.entries.map { it to it.title }, tab, { tab = it })
            }
            // The chip row appears only once the response lists suppliers. The leading null chip
            // stands for all of them and matches the null filter.
            if (res != null && res.suppliers.isNotEmpty()) item(key = "filter") {
                NccFlowRow(horizontalSpacing = 8.dp) {
                    (listOf(null to "Tutti") + res.suppliers.map { it.id to it.name }).forEach { (id, name) ->
                        NccFilterChip(name, filter.value == id, onClick = {
                            filter.value = id
                            scope.launch {
                                // The filter has already changed when this reload starts, so an
                                // earlier load still in flight fails its request check and drops
                                // its answer.
                                reloadAccountingAfterSupplierChange(months, years, api, supplierMonths, isLoading, monthIndex, yearIndex, filter, response, expandedKey, scope, toast, errorMessage)
                            }
                        })
                    }
                }
            }
            when {
                // The error page appears only when nothing has loaded; after that, failures arrive
                // as toasts over the data already shown.
                res == null && errorMessage.value != null -> item(key = "error") {
                    NccErrorState("Impossibile caricare la contabilità", errorMessage.value, {
                        // Retries as a full load with the spinner, using the lists of this
                        // composition.
                        loadAccounting(months, years, api, supplierMonths, isLoading, monthIndex, yearIndex, filter, response, expandedKey, scope, toast, errorMessage, silentRefresh = false)
                    }, Modifier.padding(top = 24.dp))
                }
                // No response and no error means the first load is still running.
                res == null -> item(key = "loading") { AnagraficaSpinner() }
                tab == AccountingTab.Riepilogo -> {
                    item(key = "year") {
                        // If the year index falls outside the list, the summary's own year is
                        // shown instead, or an empty title.
                        NccPagerCard(
                            title = years.getOrNull(yearIndex.value) ?: res.yearSummary?.year.orEmpty(),
                            detail = res.yearSummary?.let { "Servizi: " + it.count },
                            canGoBack = yearIndex.value < years.lastIndex,
                            canGoForward = yearIndex.value > 0,
                            // Years come newest first: back goes to the older one.
                            onBack = {
                                yearIndex.value += 1
                                scope.launch { loadYearPrimary(years, months, api, supplierMonths, yearIndex, monthIndex, filter, response, expandedKey, toast) }
                            },
                            onForward = {
                                yearIndex.value -= 1
                                scope.launch { loadYearSecondary(years, months, api, supplierMonths, yearIndex, monthIndex, filter, response, expandedKey, toast) }
                            },
                        )
                    }
                    // The three totals appear only when the response has a year summary.
                    res.yearSummary?.let { y ->
                        item(key = "year-summary") {
                            NccMetricStrip {
                                item { NccMetricTile(NccIcons.eurosign, "Totale", currency(y.prezzo)) }
                                item { NccMetricTile(NccIcons.checkmark, "Incassato", currency(y.incassato), iconColor = BkColor.ok) }
                                item { NccMetricTile(NccIcons.clock, "Da incassare", currency(y.daIncassare), iconColor = BkColor.amber) }
                            }
                        }
                    }
                    // Each month row selects its position, switches to the bookings tab and loads
                    // that month.
                    if (months.isNotEmpty()) item(key = "months") {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            NccSectionTitle("Mesi")
                            NccGroup {
                                months.forEachIndexed { i, m ->
                                    item {
                                        MonthRow(m, onClick = {
                                            monthIndex.value = i
                                            tab = AccountingTab.Prenotazioni
                                            scope.launch {
                                                reloadAccountingAfterMonthChange(months, years, api, supplierMonths, isLoading, monthIndex, yearIndex, filter, response, expandedKey, scope, toast, errorMessage)
                                            }
                                        })
                                    }
                                }
                            }
                        }
                    }
                    // Tapping a supplier expands it and shows its months, with buttons for the
                    // consuntivo and movements sheets.
                    if (res.yearBySupplier.isNotEmpty()) item(key = "suppliers") {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            NccSectionTitle("Fornitori")
                            NccGroup {
                                res.yearBySupplier.forEach { row ->
                                    item {
                                        SupplierYearRow(
                                            row = row,
                                            expanded = expandedKey.value == row.key,
                                            months = supplierMonths[row.key],
                                            onToggle = {
                                                expandedKey.value = if (expandedKey.value == row.key) null else row.key
                                                if (expandedKey.value != null && row.key !in supplierMonths) scope.launch {
                                                    // Only reached when the row is expanded and has no
                                                    // cached months, so collapsing or reopening a loaded
                                                    // row makes no call.
                                                    loadSupplierMonthsForRow(row, supplierMonths, api, toast, years.getOrNull(yearIndex.value))
                                                }
                                            },
                                            onMonth = { drill = MonthDrillTarget(row.key, row.name, it) },
                                            onConsuntivo = { consuntivoFor = row },
                                            onMovements = { movementsFor = row },
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Shown after the sections above, so a year that has suppliers but no months
                    // still shows the empty message.
                    if (months.isEmpty()) item(key = "empty") {
                        NccEmptyState(NccIcons.eurosign, "Nessun servizio nell'anno", Modifier.padding(top = 20.dp))
                    }
                }
                tab == AccountingTab.Prenotazioni -> {
                    // Null when there are no months; the pager then shows a dash and neither arrow
                    // can move.
                    val m = months.getOrNull(monthIndex.value)
                    item(key = "month") {
                        NccPagerCard(
                            title = m?.label?.replaceFirstChar(Char::titlecase) ?: "—",
                            detail = m?.let { "Servizi: " + it.count },
                            canGoBack = monthIndex.value < months.lastIndex,
                            canGoForward = monthIndex.value > 0,
                            // Months come newest first: back goes to the older one.
                            onBack = {
                                monthIndex.value += 1
                                scope.launch { loadMonthPrimary(api, response, monthIndex, yearIndex, filter, toast) }
                            },
                            onForward = {
                                monthIndex.value -= 1
                                scope.launch { loadMonthSecondary(api, response, monthIndex, yearIndex, filter, toast) }
                            },
                        )
                    }
                    // The detail counts only when it belongs to the selected month, so the
                    // previous month's services never show under a newly picked month.
                    val detail = res.monthDetail?.takeIf { it.month == m?.month }
                    // A month whose detail has not arrived yet shows the spinner, not an empty month.
                    if (detail == null && m != null) item(key = "month-loading") { AnagraficaSpinner() }
                    else monthDetailItems(detail?.services.orEmpty(), openService)
                }
                else -> {
                    // The dues tab is the remaining case of the when.
                    if (res.dues.isEmpty()) item(key = "no-dues") {
                        NccEmptyState(NccIcons.checkmarkCircle, "Nessuna scadenza", Modifier.padding(top = 20.dp), "Tutti i saldi sono chiusi.")
                    } else item(key = "dues") {
                        // Built again each time this item composes, with the lists of the current
                        // response.
                        val handler = SettleHandler(scope, settlingId, api, toast, months, years, supplierMonths, isLoading, monthIndex, yearIndex, filter, response, expandedKey, errorMessage)
                        NccGroup {
                            // Only the due whose id is in settlingId shows as busy.
                            res.dues.forEach { due -> item { DueRow(due, settling = settlingId.value == due.id, onSettle = handler) } }
                        }
                    }
                }
            }
        }
        // Placed after the page inside the Box, so it draws above it, and kept clear of the bottom
        // padding the shell gives.
        BkToast(
            data = toast.value,
            onDismiss = { toast.value = null },
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = contentPadding.calculateBottomPadding() + 12.dp),
        )
    }

    // Uses the supplier's own cached months when they have loaded, and the overall month list
    // otherwise.
    consuntivoFor?.let { supplier ->
        ConsuntivoSheet(api, supplier, supplierMonths[supplier.key] ?: months, onOutcome, onDismiss = { consuntivoFor = null })
    }
    // A save closes the sheet and reloads the accounting; a delete reloads but keeps the sheet
    // open.
    movementsFor?.let { supplier ->
        val reload = {
            scope.launch {
                reloadAccountingAfterRefresh(months, years, api, supplierMonths, isLoading, monthIndex, yearIndex, filter, response, expandedKey, scope, toast, errorMessage)
            }
        }
        MovementsSheet(api, supplier, onOutcome, onDismiss = { movementsFor = null }, onSaved = {
            movementsFor = null
            reload()
        }, onDeleted = { reload() })
    }
}

/**
 * With no services the empty state shows, and the grouping then adds nothing.
 */
private fun LazyListScope.monthDetailItems(services: List<AccountingService>, onOpen: (AccountingService) -> Unit) {
    if (services.isEmpty()) item(key = "no-services") {
        NccEmptyState(NccIcons.calendar, "Nessun servizio nel mese", Modifier.padding(top = 20.dp))
    }
    accountingDayGroups(services).forEach { group ->
        item(key = "day-" + group.day) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The day header shows the total price of that day's services.
                NccSectionTitle("${group.day} · ${currency(group.items.sumOf { it.prezzo })}")
                NccGroup { group.items.forEach { s -> item { AccountingServiceRow(s) { onOpen(s) } } } }
            }
        }
    }
}

/**
 * Its state is keyed on the target, so opening another supplier month starts empty instead of
 * showing the last one's services.
 */
@Composable
private fun MonthDrill(
    api: NccApi,
    target: MonthDrillTarget,
    onBack: () -> Unit,
    onOpen: (AccountingService) -> Unit,
    contentPadding: PaddingValues,
) {
    var services by remember(target) { mutableStateOf<List<AccountingService>?>(null) }
    var error by remember(target) { mutableStateOf<String?>(null) }
    suspend fun load() {
        // The year sent is the first four characters of the month key.
        runCatching { api.accounting(target.filterKey, target.month.month, target.month.month.take(4)).monthDetail?.services.orEmpty() }
            .onSuccess { services = it; error = null }
            .onFailure { error = it.message ?: "Errore di caricamento." }
    }
    // Runs again whenever the target changes.
    LaunchedEffect(target) { load() }
    NccPage(
        contentPadding = contentPadding,
        onRefresh = { load() },
        header = { NccPushHeader(title = target.month.label.replaceFirstChar(Char::titlecase), onBack = onBack, subtitle = target.supplierName, backLabel = "Contabilità") },
    ) {
        item(key = "totals") {
            NccMetricStrip {
                item { NccMetricTile(NccIcons.eurosign, "Totale", currency(target.month.prezzo)) }
                item { NccMetricTile(NccIcons.checkmark, "Incassato", currency(target.month.incassato), iconColor = BkColor.ok) }
                item { NccMetricTile(NccIcons.clock, "Da incassare", currency(target.month.daIncassare), iconColor = BkColor.amber) }
            }
        }
        val list = services
        when {
            // A list already loaded wins over a later error, so a failed refresh keeps the old
            // services and its error is not shown.
            list != null -> monthDetailItems(list, onOpen)
            error != null -> item(key = "error") { NccErrorState("Impossibile caricare il mese", error, { load() }) }
            else -> item(key = "loading") { AnagraficaSpinner() }
        }
    }
}

@Composable
private fun MonthRow(m: AccountingMonthSummary, onClick: () -> Unit) {
    // Each month shows its count and amount still to collect; the price sits on the right.
    NccListRow(
        leading = NccLeading.Circle(NccIcons.calendar, BkColor.azure),
        title = m.label.replaceFirstChar(Char::titlecase),
        subtitle = "Servizi: ${m.count} · da incassare ${currency(m.daIncassare)}",
        chevron = true,
        onClick = onClick,
        trailing = { NccText(currency(m.prezzo), style = nccFont(NccFont.Style.AmountM, BkColor.ink), maxLines = 1) },
    )
}

@Composable
private fun SupplierYearRow(
    row: AccountingYearSupplier,
    expanded: Boolean,
    months: List<AccountingMonthSummary>?,
    onToggle: () -> Unit,
    onMonth: (AccountingMonthSummary) -> Unit,
    onConsuntivo: () -> Unit,
    onMovements: () -> Unit,
) {
    // External suppliers get a muted icon.
    NccListRow(
        leading = NccLeading.Circle(NccIcons.building, if (row.isExternal) BkColor.muted else BkColor.azure),
        title = row.name,
        subtitle = "Servizi: ${row.count} · saldo ${currency(row.saldoAvere)}",
        onClick = onToggle,
        trailing = { NccText(currency(row.prezzo), style = nccFont(NccFont.Style.AmountM, BkColor.ink), maxLines = 1) },
        accessory = if (!expanded) null else {
            {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    NccText(
                        "Avere ${currency(row.avere)} · versato ${currency(row.saldoDare)}",
                        style = nccFont(NccFont.Style.Meta, BkColor.muted),
                    )
                    // Months not yet in the cache show as loading.
                    if (months == null) NccText("Caricamento…", style = nccFont(NccFont.Style.Meta, BkColor.muted))
                    months?.forEach { m ->
                        NccListRow(
                            leading = NccLeading.None,
                            title = m.label.replaceFirstChar(Char::titlecase),
                            subtitle = "Servizi: " + m.count,
                            chevron = true,
                            onClick = { onMonth(m) },
                            trailing = { NccText(currency(m.prezzo), style = nccFont(NccFont.Style.Meta, BkColor.ink), maxLines = 1) },
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        NccSmallButton("Consuntivo", onConsuntivo, NccSmallButtonStyle.Azure, testTag = "accounting-consuntivo")
                        NccSmallButton("Movimenti", onMovements, NccSmallButtonStyle.Outline, testTag = "accounting-movements")
                    }
                }
            }
        },
    )
}

@Composable
private fun AccountingServiceRow(s: AccountingService, onClick: () -> Unit) {
    // External services get a muted icon.
    NccListRow(
        leading = NccLeading.Circle(NccIcons.carSide, if (s.isExternal) BkColor.muted else BkColor.azure),
        title = s.title,
        subtitle = listOfNotNull(s.slot, s.who.ifBlank { null }, s.autista).joinToString(" · ").ifEmpty { null },
        onClick = onClick,
        accessory = if (s.daIncassare > 0) {
            { NccPill("Da incassare ${currency(s.daIncassare)}", BkChipTone.Amber) }
        } else null,
        trailing = { NccText(currency(s.prezzo), style = nccFont(NccFont.Style.AmountM, BkColor.ink), maxLines = 1) },
    )
}

@Composable
private fun DueRow(due: AccountingDue, settling: Boolean, onSettle: (AccountingDue) -> Unit) {
    NccListRow(
        leading = NccLeading.Circle(NccIcons.clock, if (due.overdue) BkColor.danger else BkColor.amber),
        title = listOfNotNull(due.counterpart, due.guestName).joinToString(" · "),
        subtitle = "Servizio ${NccDates.display(due.date) ?: due.date} · scadenza ${NccDates.display(due.dueDate) ?: due.dueDate}",
        accessory = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (due.overdue) NccPill("scaduta", BkChipTone.Danger)
                // While this due settles, its button shows a spinner and takes no taps.
                NccSmallButton("Segna saldato", { onSettle(due) }, NccSmallButtonStyle.OkOutline, isLoading = settling, enabled = !settling, testTag = "settle-" + due.id)
            }
        },
        trailing = { NccText(currency(due.amount), style = nccFont(NccFont.Style.AmountM, BkColor.ink), maxLines = 1) },
    )
}

@Composable
private fun ConsuntivoSheet(
    api: NccApi,
    supplier: AccountingYearSupplier,
    months: List<AccountingMonthSummary>,
    onOutcome: (String, BkChipTone) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Starts on the first month offered; with no months it stays empty and both send buttons stay
    // disabled.
    val selectedMonth = remember { mutableStateOf(months.firstOrNull()?.month.orEmpty()) }
    val email = remember { mutableStateOf("") }
    val sheetError = remember { mutableStateOf("") }
    val isSending = remember { mutableStateOf(false) }
    val isLoadingWa = remember { mutableStateOf(false) }
    // Either send in progress disables both buttons.
    val busy = isSending.value || isLoadingWa.value
    NccSheetScaffold(
        title = "Consuntivo · " + supplier.name,
        onDismiss = onDismiss,
        primary = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                NccButton("Invia per email", {
                    // The flag is set and the old error cleared before launching, so the button
                    // locks on the same tap.
                    isSending.value = true
                    sheetError.value = ""
                    scope.launch { sendConsuntivoFromSheet(api, supplier, onOutcome, onDismiss, selectedMonth, email, sheetError, isSending) }
                }, NccButtonStyle.Navy, isLoading = isSending.value, enabled = selectedMonth.value.isNotEmpty() && !busy, testTag = "consuntivo-send")
                NccButton("Invia su WhatsApp", {
                    isLoadingWa.value = true
                    sheetError.value = ""
                    scope.launch { sendConsuntivoWaLink(api, supplier, selectedMonth, uriHandler, onDismiss, sheetError, isLoadingWa) }
                }, NccButtonStyle.Outline, isLoading = isLoadingWa.value, enabled = selectedMonth.value.isNotEmpty() && !busy, testTag = "consuntivo-wa")
            }
        },
    ) {
        NccFlowRow(horizontalSpacing = 8.dp) {
            months.forEach { m ->
                NccFilterChip(m.label.replaceFirstChar(Char::titlecase), selectedMonth.value == m.month, onClick = { selectedMonth.value = m.month })
            }
        }
        // A blank address goes to the one on the operator's profile.
        AnagraficaField("Email (vuota: quella del profilo)", email.value, { email.value = it }, keyboard = KeyboardType.Email)
        // An empty string means there is no error to show.
        if (sheetError.value.isNotEmpty()) NccNotice(NccNoticeTone.Danger, icon = Icons.Filled.Error, text = sheetError.value)
    }
}

@Composable
private fun MovementsSheet(
    api: NccApi,
    supplier: AccountingYearSupplier,
    onOutcome: (String, BkChipTone) -> Unit,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    onDeleted: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val movements = remember { mutableStateOf<List<SettlementRow>>(emptyList()) }
    val deletingId = remember { mutableStateOf<String?>(null) }
    // A new movement starts as received money.
    val direction = remember { mutableStateOf("in") }
    val note = remember { mutableStateOf("") }
    val isSaving = remember { mutableStateOf(false) }
    var amount by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Loads once for each supplier key. Until then, and after a failure, the list stays empty and
    // shows as having no movements.
    LaunchedEffect(supplier.key) {
        runCatching { api.supplierSettlements(supplier.key).settlements }
            .onSuccess { movements.value = it }
            .onFailure { error = it.message ?: "Movimenti non disponibili" }
    }
    NccSheetScaffold(
        title = "Movimenti · " + supplier.name,
        onDismiss = onDismiss,
        primary = {
            NccButton("Registra movimento", {
                // Accepts a comma as the decimal mark, so "12,50" reads as 12.5.
                val value = amount.replace(',', '.').toDoubleOrNull()
                // Zero, negative and unparsable amounts are rejected before any call.
                if (value == null || value <= 0) error = "Importo non valido" else {
                    error = null
                    isSaving.value = true
                    scope.launch { addSettlementMovement(api, supplier, value, onOutcome, onSaved, direction, note, isSaving) }
                }
            }, NccButtonStyle.Navy, isLoading = isSaving.value, enabled = amount.isNotBlank() && !isSaving.value, testTag = "movement-add")
        },
    ) {
        if (movements.value.isEmpty()) NccText("Nessun movimento registrato.", style = nccFont(NccFont.Style.Meta, BkColor.muted))
        else NccGroup {
            movements.value.forEach { mv ->
                item {
                    NccListRow(
                        leading = NccLeading.Circle(NccIcons.eurosign, if (mv.direction == "out") BkColor.amber else BkColor.ok),
                        title = (if (mv.direction == "out") "Versato " else "Ricevuto ") + currency(mv.amount),
                        subtitle = listOfNotNull(NccDates.display(mv.settledOn) ?: mv.settledOn, mv.note).joinToString(" · "),
                        trailing = {
                            NccSmallButton("Elimina", {
                                // While one delete runs, every delete button is disabled, because
                                // each one is enabled only when no id is set.
                                deletingId.value = mv.id
                                scope.launch { deleteSettlementMovement(api, mv, onOutcome, onDeleted, movements, deletingId) }
                            }, NccSmallButtonStyle.DestructiveOutline, isLoading = deletingId.value == mv.id, enabled = deletingId.value == null, testTag = "movement-delete-" + mv.id)
                        },
                    )
                }
            }
        }
        // The keys "in" and "out" are the values the movement rows above compare against when
        // choosing their label and colour.
        NccSegmented(listOf("in" to "Ricevuto", "out" to "Versato"), direction.value, { direction.value = it })
        AnagraficaField("Importo (€)", amount, { amount = it }, keyboard = KeyboardType.Decimal)
        AnagraficaField("Nota", note.value, { note.value = it })
        error?.let { NccNotice(NccNoticeTone.Danger, icon = Icons.Filled.Error, text = it) }
    }
}
