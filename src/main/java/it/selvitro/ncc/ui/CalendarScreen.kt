/*
 * Renders a month calendar of services beside a timeline of the selected day's services, loading
 * one month at a time into a per-screen cache keyed by monthKey. The displayed month and selected
 * day are saveable state. calendarScreenLoad fills the cache when the month key changes, on
 * pull-to-refresh, on retry, and after a global refresh signal, which first empties the cache. The
 * grid comes from monthGrid, and each cell's busy dot comes from dayHasServices over the cached
 * month. The right pane filters the same cached list through servicesForDay. Loading and error
 * flags are shared MutableStates that the loader writes, and they are shown only while the
 * displayed month has no cached list.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.NccDataRefresh
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPageWidth
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccSeparator
import it.selvitro.ncc.design.NccServiceDensity
import it.selvitro.ncc.design.NccServiceRow
import it.selvitro.ncc.design.NccServiceRules
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.NccTimelineRow
import it.selvitro.ncc.design.NccTwoPane
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.ceil

// Month calendar of services: a month grid with navigation next to the
// selected day's timeline.
private val MONTH_TITLE_FORMAT = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ITALIAN)
/**
 * Abbreviated weekday, day number and full month name in Italian, used by dayLabel before
 * capitalization.
 */
private val DAY_LABEL_FORMAT = DateTimeFormatter.ofPattern("EEE d MMMM", Locale.ITALIAN)
/**
 * Monday-first header letters; their order must match the Monday = 0 offset used by monthGrid, or
 * headers and columns would disagree.
 */
private val WEEKDAY_LETTERS = listOf("L", "M", "M", "G", "V", "S", "D")

/** "YYYY-MM" bucket key. */
fun monthKey(date: LocalDate): String =
    "%04d-%02d".format(date.year, date.monthValue)

/** Monday-first month grid with leading/trailing days. */
fun monthGrid(firstOfMonth: LocalDate): List<CalendarDayCell> {
    // Precondition: firstOfMonth must be day 1, since both the length and the leading offset are
    // taken from it; every caller here passes a value built by startOfMonth.
    val days = firstOfMonth.lengthOfMonth()
    val leading = firstOfMonth.dayOfWeek.value - 1 // Monday = 0
    val total = leading + days
    // Despite its name this holds the total cell count, rounded up to whole weeks. Example: a
    // 30-day month starting on Wednesday gives leading 2, total 32, ceil(32 / 7.0) = 5, so 35
    // cells and trailing 3.
    val rows = ceil(total / 7.0).toInt() * 7
    // Zero when the month ends on a Sunday, for example a 28-day month starting on Monday; the
    // range 1..0 below is then empty and no trailing cells are added.
    val trailing = rows - total
    val out = mutableListOf<CalendarDayCell>()
    // leading (previous-month) days
    for (i in leading downTo 1) {
        // Counting i down from leading to 1 emits the previous month's days in ascending date
        // order, so the Monday cell comes first.
        val d = firstOfMonth.minusDays(i.toLong())
        out += CalendarDayCell(dayKey(d), d, d.dayOfMonth, false)
    }
    // current month days
    for (i in 0 until days) {
        val d = firstOfMonth.plusDays(i.toLong())
        out += CalendarDayCell(dayKey(d), d, d.dayOfMonth, true)
    }
    // trailing next-month days
    for (i in 1..trailing) {
        // With i = 1 the offset equals days, which lands on the first of the next month.
        val d = firstOfMonth.plusDays((days + i - 1).toLong())
        out += CalendarDayCell(dayKey(d), d, d.dayOfMonth, false)
    }
    // The size is always a multiple of 7, which CalendarCard relies on when it splits the list
    // into weeks.
    return out
}

/** Services on one civil day, ordered by scheduled start; unscheduled ones last. */
fun servicesForDay(services: List<ServiceCard>, dayKey: String): List<ServiceCard> =
    services.filter { it.date == dayKey }.sortedBy { it.scheduledStart ?: Long.MAX_VALUE }

/** True when a day has any service — drives the busy dot. */
fun dayHasServices(services: List<ServiceCard>, dayKey: String): Boolean =
    services.any { it.date == dayKey }

/** Month heading, e.g. "Settembre 2026"; capitalized. */
fun monthTitle(month: LocalDate): String = capitalizeEachWord(month.format(MONTH_TITLE_FORMAT))

/** Selected-day heading with a ride-count suffix, omitted when 0. */
fun dayLabel(selected: LocalDate, count: Int): String {
    val date = capitalizeEachWord(selected.format(DAY_LABEL_FORMAT))
    // A zero or negative count yields the bare date with no suffix.
    if (count <= 0) return date
    // Singular only for exactly one: count 1 gives "… · 1 corsa", while count 3 gives "… · 3
    // corse".
    return "$date · $count ${if (count == 1) "corsa" else "corse"}"
}

// Fetches one month into the cache; an already cached month is skipped unless [force].
internal suspend fun calendarScreenLoad(
    monthCache: SnapshotStateMap<String, List<ServiceCard>>,
    api: NccApi,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    month: LocalDate,
    force: Boolean,
) {
    val key = monthKey(month)
    // A cached month is not refetched. The error is still cleared so a failure from another month
    // does not linger; the loading flag is left untouched.
    if (!force && monthCache.containsKey(key)) {
        errorMessage.value = null
        return
    }
    // Set before the network call so DaySection can show its spinner while the month is still
    // uncached.
    isLoading.value = true
    try {
        // The cache is written only on success, under the same key that was requested; writing to
        // the snapshot map recomposes readers of that key.
        monthCache[key] = api.servicesMonth(key).services
        errorMessage.value = null
    } catch (e: CancellationException) {
        // Cancellation, for example when the LaunchedEffect restarts on a month change, is
        // rethrown so it is not reported as a load error.
        throw e
    } catch (e: Exception) {
        // A failed load leaves the month absent from the cache, which is the condition under which
        // CalendarScreen passes this message to DaySection.
        errorMessage.value = e.message ?: "Errore di caricamento."
    }
    // This is outside the try block, so it also runs after a caught failure. The spinner is
    // never left on after a caught failure.
    isLoading.value = false
}

/** First day of the month containing [date]. */
private fun startOfMonth(date: LocalDate): LocalDate = date.withDayOfMonth(1)

/**
 * Owns all calendar state and wires the loader, month navigation and day selection into the two
 * panes; the cache and flags live here and are handed to calendarScreenLoad.
 */
@Composable
fun CalendarScreen(
    api: NccApi,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onOpenRide: (ServiceCard) -> Unit,
) {
    StatusBarIcons(dark = false)

    // Always holds a first-of-month date, because every assignment goes through startOfMonth;
    // monthGrid and monthKey depend on that. Today is computed in NCC_ROME_ZONE rather than the
    // device zone.
    var displayedMonth by rememberSaveable { mutableStateOf(startOfMonth(LocalDate.now(NCC_ROME_ZONE))) }
    // Survives recreation together with displayedMonth, so the selection and the shown month stay
    // consistent.
    var selectedDay by rememberSaveable { mutableStateOf(LocalDate.now(NCC_ROME_ZONE)) }

    // Plain remember, unlike the month and day, so after state recreation the cache starts empty
    // and the month-key effect refetches.
    val monthCache = remember { mutableStateMapOf<String, List<ServiceCard>>() }
    // The raw state objects are passed to the loader to write, while the delegated vals below are
    // read for UI.
    val isLoadingState = remember { mutableStateOf(false) }
    val isLoading by isLoadingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val errorMessage by errorMessageState

    // Binds this screen's cache and flags so call sites pass only the month and the force flag.
    suspend fun load(month: LocalDate, force: Boolean) =
        calendarScreenLoad(monthCache, api, errorMessageState, isLoadingState, month, force)

    // Steps the displayed month and selects today when today is inside it, day 1 otherwise.
    fun changeMonth(delta: Int) {
        // Example: from 1 March with delta -1, first becomes 1 February; today is selected if it
        // falls in February, otherwise 1 February.
        val first = startOfMonth(displayedMonth.plusMonths(delta.toLong()))
        displayedMonth = first
        val today = LocalDate.now(NCC_ROME_ZONE)
        selectedDay = if (YearMonth.from(first) == YearMonth.from(today)) today else first
    }

    // Tapping a leading/trailing day jumps the displayed month too.
    fun select(cell: CalendarDayCell) {
        // Selecting a grey leading or trailing day switches the month, which changes
        // currentMonthKey and triggers the load effect.
        if (!cell.isCurrentMonth) displayedMonth = startOfMonth(cell.date)
        selectedDay = cell.date
    }

    // Same key for the effect below and for the cache lookup, so a month change both fetches and
    // switches the shown data.
    val currentMonthKey = monthKey(displayedMonth)

    // Restarting on a new key cancels any load still running for the previous month; force is
    // false, so returning to a cached month makes no request.
    LaunchedEffect(currentMonthKey) { load(displayedMonth, force = false) }

    // A data-refresh signal drops every cached month and reloads the visible one.
    val refreshToken by NccDataRefresh.token.collectAsStateWithLifecycle()
    // Seeded with the current token so the first composition does not treat an existing token as a
    // new refresh and wipe the cache.
    var lastRefreshToken by remember { mutableStateOf(refreshToken) }
    LaunchedEffect(refreshToken) {
        if (refreshToken != lastRefreshToken) {
            lastRefreshToken = refreshToken
            // All months are dropped, not just the visible one, so other months are refetched when
            // navigated to.
            monthCache.clear()
            load(displayedMonth, force = true)
        }
    }

    // Null until the displayed month is loaded. The day pane's spinner and error are shown only
    // while this is null, so a failed or pending forced reload of a cached month keeps showing the
    // cached list.
    val services = monthCache[currentMonthKey]
    // Yields an empty list while the month is uncached, so the count suffix is omitted and the
    // timeline stays empty.
    val dayServices = services?.let { servicesForDay(it, dayKey(selectedDay)) } ?: emptyList()

    // Pull-to-refresh forces a refetch of only the displayed month, without clearing the cache.
    NccPage(
        width = NccPageWidth.Page,
        onRefresh = { load(displayedMonth, force = true) },
        contentPadding = contentPadding,
        header = { NccPushHeader(title = "Calendario", onBack = onBack, kicker = "Servizi") },
    ) {
        item(key = "calendar") {
            // The layout class is read once here and handed to both panes, so the Compact check
            // matches the one in CalendarCard.
            val layout = nccLayout()
            NccTwoPane(
                leadingFraction = 0.44f,
                spacing = 24.dp,
                left = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Compact layouts show the month navigation above the card;
                        // wider ones carry it inside the card.
                        if (layout == NccLayoutClass.Compact) {
                            // Shown only in Compact layout; CalendarCard shows its own copy
                            // otherwise, so navigation appears exactly once.
                            MonthNavRow(
                                title = monthTitle(displayedMonth),
                                onPrev = { changeMonth(-1) },
                                onNext = { changeMonth(+1) },
                            )
                        }
                        // The grid is rebuilt from displayedMonth on each recomposition. Busy dots
                        // read the nullable cached list and stay hidden while it is null.
                        CalendarCard(
                            layout = layout,
                            title = monthTitle(displayedMonth),
                            cells = monthGrid(displayedMonth),
                            selectedDay = selectedDay,
                            services = services,
                            onSelect = { cell -> select(cell) },
                            onPrev = { changeMonth(-1) },
                            onNext = { changeMonth(+1) },
                        )
                        AvailabilityNote()
                    }
                },
                right = {
                    DaySection(
                        layout = layout,
                        label = dayLabel(selectedDay, dayServices.size),
                        isLoading = isLoading && services == null,
                        errorMessage = if (services == null) errorMessage else null,
                        services = dayServices,
                        onRetry = { load(displayedMonth, force = true) },
                        onOpenRide = onOpenRide,
                    )
                },
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Month nav
// ---------------------------------------------------------------------------
@Composable
private fun MonthNavRow(title: String, onPrev: () -> Unit, onNext: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The 44.dp box from NavButton gives the arrow its touch area, and the test tag lets UI
        // tests step months.
        NavButton(NccIcons.chevronLeftThin, "Mese precedente", onPrev, Modifier.testTag("calendar-prev-month"))
        // Equal-weight spacers on both sides keep the title centred between the two arrows.
        Spacer(Modifier.weight(1f))
        NccText(title, style = NccFont.of(NccFont.Style.CardTitle, nccLayout(), BkColor.ink))
        Spacer(Modifier.weight(1f))
        NavButton(NccIcons.chevronRightThin, "Mese successivo", onNext, Modifier.testTag("calendar-next-month"))
    }
}

@Composable
private fun NavButton(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The same label serves as click label and icon description, so accessibility services
    // announce the action once.
    Box(
        modifier = modifier
            .size(44.dp)
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = label, tint = BkColor.ink, modifier = Modifier.size(24.dp))
    }
}

// ---------------------------------------------------------------------------
// Month grid
// ---------------------------------------------------------------------------
@Composable
private fun CalendarCard(
    layout: NccLayoutClass,
    title: String,
    cells: List<CalendarDayCell>,
    selectedDay: LocalDate,
    services: List<ServiceCard>?,
    onSelect: (CalendarDayCell) -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
) {
    // Padding and spacing scale with the layout class through pick.
    NccCard(padding = layout.pick(14.dp, 16.dp, 18.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(layout.pick(8.dp, 10.dp, 12.dp))) {
            // Complements the Compact check in CalendarScreen.
            if (layout != NccLayoutClass.Compact) {
                MonthNavRow(title, onPrev, onNext)
                NccSeparator(Modifier.padding(bottom = 4.dp))
            }
            Row(modifier = Modifier.fillMaxWidth()) {
                for (letter in WEEKDAY_LETTERS) {
                    NccText(
                        letter,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        style = nccTextStyle(
                            size = NccFont.size(NccFont.Style.Caption, layout),
                            weight = FontWeight.SemiBold,
                            color = BkColor.muted,
                        ),
                    )
                }
            }
            // Relies on monthGrid returning a multiple of 7 cells, so every row is a full week.
            for (week in cells.chunked(7)) {
                Row(modifier = Modifier.fillMaxWidth()) {
                    for (cell in week) {
                        // Each cell takes an equal weight of the row. The busy test compares
                        // cell.id, built with dayKey, against ServiceCard.date, as servicesForDay
                        // does.
                        CalendarDayCellView(
                            layout = layout,
                            cell = cell,
                            isSelected = cell.date == selectedDay,
                            isBusy = services != null && dayHasServices(services, cell.id),
                            onClick = { onSelect(cell) },
                            modifier = Modifier.weight(1f).padding(horizontal = 3.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CalendarDayCellView(
    layout: NccLayoutClass,
    cell: CalendarDayCell,
    isSelected: Boolean,
    isBusy: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Compact layout has no fixed size and sizes the circle with squareFittingContent so it fits
    // the narrow weighted column.
    val cellSize: Dp? = if (layout == NccLayoutClass.Compact) null else layout.pick(44.dp, 44.dp, 48.dp, 52.dp)

    // Click and padding sit on the outer weighted box, so the whole column slot is tappable, not
    // just the circle.
    Box(
        modifier = modifier
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("calendar-day-${cell.id}")
            .padding(vertical = layout.pick(3.dp, 4.dp, 5.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Square outer frame; the day number + busy dot stack vertically.
        Box(
            modifier = (cellSize?.let { Modifier.size(it) } ?: Modifier.squareFittingContent())
                .alpha(if (cell.isCurrentMonth) 1f else 0.25f)
                .then(
                    if (isSelected) {
                        // Shadow comes before background so the glow is drawn beneath the filled
                        // azure circle.
                        Modifier
                            .shadow(6.dp, CircleShape, ambientColor = BkColor.glow, spotColor = BkColor.glow)
                            .background(BkColor.azure, CircleShape)
                    } else {
                        // Unselected days get only a thin outline circle.
                        Modifier.border(1.dp, BkColor.line, CircleShape)
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                NccText(
                    cell.dayNumber.toString(),
                    maxLines = 1,
                    style = nccTextStyle(
                        size = layout.pick(15f, 16f, 17f),
                        weight = FontWeight.SemiBold,
                        color = if (isSelected) Color.White else BkColor.ink,
                    ),
                )
                // The dot always takes its 5.dp, transparent when idle, so day numbers sit at the
                // same height on busy and free days.
                Box(
                    modifier = Modifier
                        .size(5.dp)
                        .background(
                            when {
                                // Case order matters: on the azure selected fill the dot switches
                                // to white to stay visible.
                                isBusy && !isSelected -> BkColor.azure
                                isBusy -> Color.White
                                else -> Color.Transparent
                            },
                            CircleShape,
                        ),
                )
            }
        }
    }
}

/** Caption note announcing the upcoming availability block. */
@Composable
private fun AvailabilityNote() {
    // A numeric font size; the lock icon is sized two units larger in dp to sit level with the
    // caption text.
    val font = NccFont.size(NccFont.Style.Caption, nccLayout())
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Lock,
            contentDescription = null,
            tint = BkColor.faint,
            modifier = Modifier.size((font + 2).dp),
        )
        NccText("Blocco disponibilità in arrivo", style = nccTextStyle(font, color = BkColor.muted))
    }
}

// ---------------------------------------------------------------------------
// Selected-day timeline
// ---------------------------------------------------------------------------
@Composable
private fun DaySection(
    layout: NccLayoutClass,
    label: String,
    isLoading: Boolean,
    errorMessage: String?,
    services: List<ServiceCard>,
    onRetry: suspend () -> Unit,
    onOpenRide: (ServiceCard) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(layout.pick(12.dp, 14.dp, 16.dp))) {
        NccSectionTitle(label)
        when {
            // The order of cases sets priority: loading, then error, then empty, then the
            // timeline.
            isLoading -> Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = BkColor.azure)
            }
            // The retry action is a suspend lambda that force-reloads the displayed month.
            errorMessage != null -> NccErrorState(
                title = "Impossibile caricare il mese",
                message = errorMessage,
                onRetry = onRetry,
            )
            services.isEmpty() -> NccEmptyState(
                icon = NccIcons.calendar,
                title = "Nessuna corsa in questo giorno",
            )
            else -> DayTimeline(layout, services, onOpenRide)
        }
    }
}

/** Timeline of the selected day's services, one row per service. */
@Composable
private fun DayTimeline(layout: NccLayoutClass, services: List<ServiceCard>, onOpenRide: (ServiceCard) -> Unit) {
    Column {
        // A day with one service gets both isFirst and isLast, which NccTimelineRow receives for
        // that single row.
        services.forEachIndexed { index, ride ->
            val lineBottom = index == services.lastIndex
            // Services without slotTime show a dash in the time column; servicesForDay has already
            // placed unscheduled ones last.
            val time = ride.slotTime ?: "—"
            // The accent colour comes from NccServiceRules for each service.
            val tone = NccServiceRules.accent(ride)
            val lineTop = index == 0
            // The last row needs no gap below it.
            val gap = if (lineBottom) 0.dp else layout.pick(10.dp, 12.dp, 12.dp)

            NccTimelineRow(
                time = time,
                accent = tone,
                isFirst = lineTop,
                isLast = lineBottom,
                gap = gap,
            ) {
                // Rows use compact density inside the narrow timeline pane and report taps through
                // onOpenRide with the tapped service.
                NccServiceRow(
                    service = ride,
                    supplier = ride.agencyLabel,
                    density = NccServiceDensity.Compact,
                    onClick = { onOpenRide(ride) },

                    testTag = "service-row",
                    lateMinutes = ride.driverLateMinutes,
                    live = ride.live,
                )
            }
        }
    }
}

/** Makes the host a square whose side is its largest intrinsic dimension,
 *  capped at the available width. */
private fun Modifier.squareFittingContent(): Modifier = this.layout { measurable, constraints ->
    val size =
        maxOf(measurable.maxIntrinsicWidth(Constraints.Infinity), measurable.maxIntrinsicHeight(Constraints.Infinity))
            .coerceAtMost(constraints.maxWidth)
    // Example: intrinsic width 20 and height 30 give a side of 30, reduced if the available width
    // is smaller. The child is forced to size × size, and the host Box's centre alignment then
    // centres the day number.
    val placeable = measurable.measure(Constraints.fixed(size, size))
    layout(size, size) { placeable.place(0, 0) }
}
