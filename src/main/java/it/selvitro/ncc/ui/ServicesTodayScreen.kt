package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import it.selvitro.ncc.design.NccEmptyState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkKeyMark
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.NccDataRefresh
import it.selvitro.ncc.data.onBumpWhileStarted
import it.selvitro.ncc.design.NccChildSeatPill
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccFirstThatFits
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccLiveRules
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPageWidth
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccRadius
import it.selvitro.ncc.design.NccServiceRow
import it.selvitro.ncc.design.NccServiceRules
import it.selvitro.ncc.design.NccSquareIconButton
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.NccTimelineRow
import it.selvitro.ncc.design.localNccPageGutter
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccPageSidePadding
import it.selvitro.ncc.design.nccTextStyle
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long after its start a service still counts as upcoming. */
private const val GRACE_MS = 300_000L

/** The Europe/Rome zone service days are decided in. */
val NCC_ROME_ZONE: ZoneId = ZoneId.of("Europe/Rome")

private val ISO_DAY_FORMAT: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
/**
 * Locale.ITALIAN fixes day and month names to Italian whatever the device language.
 */
private val HEADER_DATE_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN)
private val CHIP_DATE_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEE d MMM", Locale.ITALIAN)

/** ISO date key (yyyy-MM-dd) for a day. */
internal fun dayKey(date: LocalDate): String = date.format(ISO_DAY_FORMAT)

/** Cache days to evict after the window slides: everything cached but not in the new window. */
internal fun staleDayKeys(cached: Set<String>, selected: LocalDate): Set<String> =
    cached - windowDates(selected).map(::dayKey).toSet()

/** The three days the pager spans: the selected day in the middle, yesterday/tomorrow on
 *  either side. */
internal fun windowDates(selected: LocalDate): List<LocalDate> =
    listOf(selected.minusDays(1), selected, selected.plusDays(1))

/** Day the calendar sits on after the user swipes [pageIndex]: the page offset is the
 *  delta from the centred day. */
internal fun shiftWindow(selected: LocalDate, pageIndex: Int): LocalDate =
    selected.plusDays((pageIndex - 1).toLong())

/** Services in timeline order — by scheduled start, services without one last. */
internal fun timelineOrder(services: List<ServiceCard>): List<ServiceCard> =
    services.sortedWith(
        compareBy<ServiceCard> { it.scheduledStart ?: Long.MAX_VALUE },
    )

/** The supplier shown for a service: its agency label. */
internal fun supplierLabel(service: ServiceCard): String =
    service.agencyLabel

/** A service is past only once its start time is more than the grace window ago. A missing
 *  scheduled time is never past. */
internal fun isPast(service: ServiceCard, nowMs: Long): Boolean {
    val start = service.scheduledStart ?: return false
    // The comparison is strict. With a 10:00 start, the service is not past at 10:04 or at exactly
    // 10:05, and is past from just after 10:05.
    return start < nowMs - GRACE_MS
}

/**
 * The upcoming service: the first scheduled one, by start time, that started no earlier than
 * the grace window ago. null when there is none.
 */
internal fun nextUpcoming(services: List<ServiceCard>, nowMs: Long): ServiceCard? {
    // GRACE_MS is 300,000 ms, which is five minutes, so a service stays upcoming until five
    // minutes after its start.
    val cutoff = nowMs - GRACE_MS
    // Unscheduled services map to Long.MIN_VALUE, so they never pass the cutoff and this returns
    // only a service with a start time. nextGlobalUpcoming differs on exactly this point.
    return timelineOrder(services).firstOrNull { (it.scheduledStart ?: Long.MIN_VALUE) >= cutoff }
}

/**
 * The next upcoming service among [services]: the earliest start no earlier than the grace
 * window ago; a service without a scheduled start counts as upcoming and comes last.
 */
internal fun nextGlobalUpcoming(services: List<ServiceCard>, nowMs: Long): ServiceCard? {
    val cutoff = nowMs - GRACE_MS
    // Unscheduled services map to Long.MAX_VALUE, so they always pass the cutoff. timelineOrder
    // has already put them last, so one is returned only when no scheduled service qualifies.
    return timelineOrder(services).firstOrNull { (it.scheduledStart ?: Long.MAX_VALUE) >= cutoff }
}

/** The hero's countdown label for the whole minutes left until the start; null without a
 *  scheduled start. */
internal fun heroCountdown(service: ServiceCard, nowMs: Long): String? {
    // Long division truncates toward zero. For example, 90 s before the start gives 1, 30 s after
    // gives 0, and 90 s after gives -1.
    val diffMin = ((service.scheduledStart ?: return null) - nowMs) / 60_000L
    return countdownLabel(diffMin.toInt())
}

/** Countdown text for the minutes left, "tra 5 min" or "tra 2 h 5 min"; null once started. */
internal fun countdownLabel(minutes: Int): String? = when {
    minutes < 0 -> null
    minutes < 60 -> "tra $minutes min"
    else -> "tra ${minutes / 60} h ${minutes % 60} min"
}


/** The Oggi date-nav label: `"Oggi · domenica 17 maggio"` for today, a capitalised
 *  `"Venerdì 15 maggio"` otherwise. */
internal fun headerDateLabel(selected: LocalDate, today: LocalDate): String {
    val date = selected.format(HEADER_DATE_FORMAT)
    return if (selected == today) "Oggi · $date" else capitalizeFirst(date)
}

/**
 * The service-card day chip: null for a service today (no badge) or an unparsable date,
 * `"Domani"` for tomorrow, otherwise the date label.
 */
internal fun dayChipLabel(serviceDate: String?, today: LocalDate): String? {
    // A null or unparsable date both give null, so the card shows no chip rather than failing.
    val date = serviceDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return null
    return when (date) {
        today -> null
        today.plusDays(1) -> "Domani"
        else -> capitalizeEachWord(date.format(CHIP_DATE_FORMAT))
    }
}

/**
 * The hero's single metadata line: `"4 passeggeri · 3 bagagli · BA520"` — the passenger
 * count is always present, luggage and the flight number only when known.
 */
internal fun heroMetaLine(service: ServiceCard): String {
    val parts = buildList {
        add("${service.pax} passeggeri")
        // An empty luggage or flight string is dropped just like null, so no empty segment appears
        // between separators.
        service.luggage?.takeIf { it.isNotEmpty() }?.let(::add)
        service.flightNumber?.takeIf { it.isNotEmpty() }?.let(::add)
    }
    return parts.joinToString(" · ")
}

/** The hero's route: `"Fiumicino → Ostia · Antica via del Mare"` — the service's route
 *  label when present, otherwise a composed `"from → to"`. */
internal fun heroRoute(service: ServiceCard): String =
    service.routeLabel?.takeIf { it.isNotEmpty() }
        ?: "${service.fromLabel ?: "—"} → ${service.toLabel ?: "—"}"

/**
 * Locale.ROOT keeps the uppercase mapping independent of the device locale.
 */
internal fun capitalizeFirst(text: String): String =
    text.replaceFirstChar { it.uppercase(Locale.ROOT) }

/**
 * This splits on single spaces only, so "ven 15 mag" becomes "Ven 15 Mag".
 */
internal fun capitalizeEachWord(text: String): String =
    text.split(" ").joinToString(" ") { word ->
        word.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

/**
 * Two stable skeleton cards mirroring the live card layout. IDs are placeholder strings,
 * never a real UUID, so they cannot collide with the live rows.
 */
private val PLACEHOLDER: List<ServiceCard> = run {
    val left = 20.0
    listOf(
        // Pending payment.
        ServiceCard(
            "skeleton-1", "BK-0000", "2026-01-01", "09:30",
            "Aeroporto di Napoli", "Sorrento", "Napoli → Sorrento",
            "Napoli Aeroporto", "Sorrento", 2, "3 valigie",
            flightNumber = "BA2610",
            guestName = "Nome Cognome",
            vehicleType = "minivan", priceTotal = 120.0, balanceAmount = left,
            depositAmount = 100.0, balanceStatus = "pending",
            status = "confirmed",
            isExternal = false, source = "bk",
        ),
        // Paid.
        ServiceCard(
            "skeleton-2", "BK-0000", "2026-01-01", "12:15",
            "Positano", "Napoli Centro", "Positano → Napoli",
            "Positano", "Napoli Centro", 4, "2 valigie",
            vehicleType = "minivan", priceTotal = 150.0, balanceAmount = left,
            depositAmount = 130.0, balanceStatus = "paid",
            status = "confirmed",
            assignedDriverId = "d", assignedDriverName = "Nome Cognome",
            guestName = "Nome Cognome", isExternal = false, source = "bk",
        ),
    )
}

private const val PAGE_COUNT: Int = 3
private const val DEFAULT_PAGE: Int = 1

/**
 * Today + Yesterday + Tomorrow services screen.
 *
 * A horizontally scrolling 3-page pager — left = yesterday, centre = today,
 * right = tomorrow. The selected date drives the header date label.
 *
 * State holding (services, errors, next-service) is hoisted to this
 * composable so a finished fetch on one page is preserved when the user
 * swipes away to another and comes back.
 */
@Composable
fun ServicesTodayScreen(
    api: NccApi,
    contentPadding: PaddingValues,
    onOpenCalendar: () -> Unit,
    onOpenRide: (ServiceCard) -> Unit,
    /** Provider of a service's cover-image URL. */
    coverUrl: (String?) -> String? = remember { { filename -> "https://ncc.example/images/rides/$filename" } },
    /** Whether this screen is the topmost destination. */
    isOnTop: Boolean = true,
    /** Which day opens first — `today` by default. Captured only on first composition (the saved value takes over
     *  after a process death via [rememberSaveable]). */
    initialDate: LocalDate = LocalDate.now(NCC_ROME_ZONE),
) {
    StatusBarIcons(dark = false)
    val selectedDateState = rememberSaveable { mutableStateOf(initialDate) }
    var selectedDate by selectedDateState

    // Search state is saved across recompositions and restored through [ServiceSearchState.saver].
    val search = rememberSaveable(saver = ServiceSearchState.Saver) { ServiceSearchState() }

    // Notify the search state each time this screen becomes the topmost destination again.
    LaunchedEffect(isOnTop) { if (isOnTop) search.onReturnedOnTop() }

    // Per-day cache of fetched services + per-day error message, keyed by day.
    // Persists for the lifetime of this composable so swiping back to a
    // previously-fetched day is instant.
    val dayCache = remember { mutableStateMapOf<String, List<ServiceCard>>() }
    val errorByDay = remember { mutableStateMapOf<String, String>() }

    // Next upcoming service site-wide.
    val nextService = remember { mutableStateOf<ServiceCard?>(null) }

    // Wall clock tick: drives per-row "done" styling.
    val nowMsState = remember { mutableStateOf(System.currentTimeMillis()) }
    var nowMs by nowMsState

    // This is recomputed on every recomposition. The 30-second nowMs tick recomposes this
    // function, so "today" moves forward after midnight.
    val today = LocalDate.now(NCC_ROME_ZONE)

    val scope = rememberCoroutineScope()
    val pagerState = rememberPagerState(
        initialPage = DEFAULT_PAGE,
        pageCount = { PAGE_COUNT },
    )

    // When the user settles on a neighbour page, move the selected date by that
    // many days and re-centre the pager.
    LaunchedEffect(pagerState) {
        // Offsets are relative to the centre page: settling on page 2 moves the date by +1 day,
        // and page 0 by -1 day. The pager is then snapped back to page 1, so the next swipe in
        // either direction has a neighbour to move to. Snapping back settles on page 1 again,
        // which the check skips.
        snapshotFlow { pagerState.settledPage }.collect { settled ->
            if (settled != DEFAULT_PAGE) {
                // The date is updated before the snap-back, so the centre page is already showing
                // the new day when it returns.
                selectedDate = selectedDate.plusDays((settled - DEFAULT_PAGE).toLong())
                pagerState.scrollToPage(DEFAULT_PAGE)
            }
        }
    }

    // Load "next service site-wide" once, up front.
    LaunchedEffect(Unit) { loadNextGlobal(api, nextService) }

    // Wall-clock tick. 30-second cadence.
    LaunchedEffect(Unit) {
        // The loop ends only when the effect is cancelled, which happens when this composable
        // leaves the composition.
        while (true) {
            nowMs = System.currentTimeMillis()
            delay(30_000)
        }
    }

    val refreshToken by NccDataRefresh.token.collectAsStateWithLifecycle()

    // Track the last handled token so a token that was already handled doesn't reload again.
    var lastHandledRefreshToken by remember { mutableStateOf(refreshToken) }
    // On a new token: drop the stale cached days and their errors relative to the
    // selected day, force-reload the days around it, then reload the next service.
    LaunchedEffect(refreshToken) {
        // The last handled token starts at the current value, so the first run returns here. Only
        // later bumps reload.
        if (refreshToken == lastHandledRefreshToken) return@LaunchedEffect
        lastHandledRefreshToken = refreshToken
        // Capturing the date once means that swiping during the reloads cannot mix two days in one
        // refresh.
        val selected = selectedDate
        // The keys are copied first because entries are removed from the same map that is being
        // iterated.
        for (date in staleDayKeys(dayCache.keys.toSet(), selected)) dayCache.remove(date)
        for (date in staleDayKeys(errorByDay.keys.toSet(), selected)) errorByDay.remove(date)
        for (d in windowDates(selected)) load(dayCache, api, errorByDay, d, forceRefresh = true)
        loadNextGlobal(api, nextService)
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Poll every 30 s while started, but only while this screen is on top.
    LaunchedEffect(lifecycle, isOnTop) {
        // The key includes isOnTop, so polling is cancelled when another destination covers this
        // screen and restarts when it returns.
        if (isOnTop) {
            pollWhileStarted(lifecycle, 30_000L, false) {
                // Polling reloads the real current day, not the selected day.
                load(dayCache, api, errorByDay, LocalDate.now(NCC_ROME_ZONE), forceRefresh = true)
            }
        }
    }

    // Reload on each live-token bump while started.
    LaunchedEffect(lifecycle) {
        onBumpWhileStarted(NccDataRefresh.liveToken, lifecycle) {
            load(dayCache, api, errorByDay, LocalDate.now(NCC_ROME_ZONE), forceRefresh = true)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(BkColor.screen),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val headerLabel = headerDateLabel(selectedDate, today)
        ServicesHeader(
            dateLabel = headerLabel,
            topInset = contentPadding.calculateTopPadding(),
            onPreviousDay = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } },
            onNextDay = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } },
            onSearch = search::present,
            onOpenCalendar = onOpenCalendar,
        )

        // Composing one page on each side keeps the neighbouring days ready to show while the user
        // drags.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().weight(1f),
            beyondViewportPageCount = 1,
        ) { page ->
            DayPageContent(today, dayCache, errorByDay, contentPadding, api, onOpenRide, selectedDateState, nowMsState, nextService, coverUrl, page)
        }
    }

    // The search sheet is shown only while this screen is on top.
    if (search.isPresented && isOnTop) {
        ServiceSearchSheet(api = api, state = search, onOpenRide = onOpenRide)
    }
}

private fun readDate(state: MutableState<LocalDate>): LocalDate = state.value

private fun readCard(state: MutableState<ServiceCard?>): ServiceCard? = state.value

private fun setNextGlobal(state: MutableState<ServiceCard?>, card: ServiceCard?) {
    state.value = card
}

private fun readNowMs(state: MutableState<Long>): Long = state.value

private fun writeNowMs(
    state: MutableState<Long>,
    value: Long,
) {
    state.value = value
}

private fun readIndex(state: MutableState<Int>): Int = state.value

private fun writeIndex(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

// Carica i servizi del giorno; senza force usa la cache se presente.
internal suspend fun load(
    cache: SnapshotStateMap<String, List<ServiceCard>>,
    api: NccApi,
    errors: SnapshotStateMap<String, String>,
    date: LocalDate,
    forceRefresh: Boolean,
) {
    val key = dayKey(date)
    // Without force, any cached day is skipped, including one cached as an empty list.
    if (!forceRefresh && cache.containsKey(key)) return
    try {
        // On success the fresh list replaces the cached one and any earlier error for that day is
        // cleared. On failure the previous list stays in the cache next to the error.
        cache[key] = api.services(key).services
        errors.remove(key)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        errors[key] = error.message ?: "Errore di caricamento."
    }
}

private suspend fun loadNextGlobal(
    api: NccApi,
    state: MutableState<ServiceCard?>,
) {
    // Failures are dropped and the current next service is left as it was.
    runCatching { api.nextService() }.onSuccess { response ->
        setNextGlobal(state, nextGlobalUpcoming(response.services, System.currentTimeMillis()))
    }
}

internal suspend fun reloadTodayIfLive(
    dayCache: SnapshotStateMap<String, List<ServiceCard>>,
    api: NccApi,
    errorMessages: SnapshotStateMap<String, String>,
    force: Boolean,
) {
    val today = NccLiveRules.romeToday()
    val current = dayCache[today]
    // A day not yet cached is checked as an empty list. With force the rule is bypassed.
    if (force || NccLiveRules.shouldRefresh(current ?: emptyList(), today)) {
        // Always forced, so the cache check in loadServices cannot skip the reload.
        load(dayCache, api, errorMessages, java.time.LocalDate.parse(today), forceRefresh = true)
    }
}

private fun goToPreviousPage(
    scope: CoroutineScope,
    pagerState: PagerState,
) {
    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
}

private fun goToNextPage(
    scope: CoroutineScope,
    pagerState: PagerState,
) {
    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
}

// Contenuto di una singola pagina del pager dei giorni.
@Composable
private fun PagerScope.DayPageContent(
    today: LocalDate?,
    cache: SnapshotStateMap<String, List<ServiceCard>>,
    errors: SnapshotStateMap<String, String>,
    contentPadding: PaddingValues,
    api: NccApi,
    onOpenService: (ServiceCard) -> Unit,
    selectedDateState: MutableState<LocalDate>,
    nowMsState: MutableState<Long>,
    nextGlobalState: MutableState<ServiceCard?>,
    coverUrl: (String?) -> String?,
    pageIndex: Int,
) {
    val date = windowDates(selected = readDate(state = selectedDateState))[pageIndex]
    val key = dayKey(date)
    val isToday = date == today
    val dayError = errors[key]
    // Prossimo servizio della giornata; se non ce ne sono più si ripiega
    // sul prossimo servizio globale, così resta visibile qualcosa in alto.
    val next =
        if (isToday) {
            // This branch runs only when date equals today, and date is never null, so today
            // is non-null here.
            nextUpcoming(services = cache[dayKey(today!!)].orEmpty(), nowMs = readNowMs(state = nowMsState))
                ?: readCard(state = nextGlobalState)
        } else {
            null
        }
    val heroCover = next?.let { coverUrl(it.assignedVehicleId) }
    val nowMs = readNowMs(state = nowMsState)
    val pageBottomPadding = contentPadding.calculateBottomPadding()
    val onRefresh: suspend (LocalDate, Boolean) -> Unit =
        remember(api) {
            { day, force ->
                load(cache, api, errors, day, force)
            }
        }
    DayPage(
        date = date,
        today = today!!,
        services = cache[key],
        error = dayError,
        hero = next,
        heroCover = heroCover,
        nowMs = nowMs,
        bottomInset = pageBottomPadding,
        loader = onRefresh,
        onOpenRide = onOpenService,
    )
}

// Header composable of the Today screen: the date label, the previous and
// next day buttons, and the search and calendar buttons.
@Composable
private fun ServicesHeader(
    dateLabel: String,
    topInset: Dp,
    onPreviousDay: () -> Unit,
    onNextDay: () -> Unit,
    onSearch: () -> Unit,
    onOpenCalendar: () -> Unit,
) {
    val layout = nccLayout()
    // BoxWithConstraints exposes maxWidth, which the side padding below is computed from.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val sidePadding = nccPageSidePadding(maxWidth, NccPageWidth.Page, layout)
        // The content starts 8.dp below topInset. The row gap is 10, 12 or 14.dp, depending on the
        // layout class.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = topInset + 8.dp, bottom = 2.dp)
                .padding(horizontal = sidePadding),
            verticalArrangement = Arrangement.spacedBy(layout.pick(10.dp, 12.dp, 14.dp)),
        ) {
            // The title sits flush with the header, without the page gutter.
            CompositionLocalProvider(localNccPageGutter provides 0.dp) {
                NccLargeTitle("Oggi")
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label whatever width the buttons leave, so a long date is
                // cut to one ellipsized line and the buttons are never squeezed.
                NccText(
                    dateLabel,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = NccFont.of(NccFont.Style.Section, layout, BkColor.ink),
                )
                // The day chevrons appear only on regular or wider layouts. On narrower ones,
                // onPreviousDay and onNextDay are never invoked from this header.
                if (layout.isRegularOrWider) {
                    NccSquareIconButton(NccIcons.chevronLeftThin, onPreviousDay, "Giorno precedente")
                    // The end padding adds to the row's 8.dp spacing, leaving 16.dp between the
                    // chevron pair and the search button.
                    NccSquareIconButton(NccIcons.chevronRightThin, onNextDay, "Giorno successivo", Modifier.padding(end = 8.dp))
                }
                NccSquareIconButton(NccIcons.magnifyingglass, onSearch, "Cerca prenotazione", testTag = "today-search-button")
                NccSquareIconButton(NccIcons.calendar, onOpenCalendar, "Calendario", testTag = "today-calendar-button")
            }
        }
    }
}

// Day page of the services-today screen: starts the day's loader effect, then picks one of
// three page bodies (services, error, or placeholder).
@Composable
private fun DayPage(
    date: LocalDate,
    today: LocalDate,
    services: List<ServiceCard>?,
    error: String?,
    hero: ServiceCard?,
    heroCover: String?,
    nowMs: Long,
    bottomInset: Dp,
    loader: suspend (date: LocalDate, force: Boolean) -> Unit,
    onOpenRide: (ServiceCard) -> Unit
) {
    // Loads the day without forcing a refresh whenever the day key changes.
    LaunchedEffect(dayKey(date)) { loader(date, false) }

    when {
        // A loaded list takes precedence, so any error is not shown while services are present.
        // Only this branch offers pull-to-refresh, and it forces a reload.
        services != null -> NccPage(
            onRefresh = { loader(date, true) },
            width = NccPageWidth.Page,
            contentPadding = PaddingValues(bottom = bottomInset)
        ) {
            dayContent(
                services = services,
                date = date,
                today = today,
                hero = hero,
                heroCover = heroCover,
                nowMs = nowMs,
                onOpenRide = onOpenRide
            )
        }
        error != null -> NccPage(
            width = NccPageWidth.Page,
            contentPadding = PaddingValues(bottom = bottomInset)
        ) {
            // The error page has no pull-to-refresh; the loader and date go to this item instead.
            item { dayErrorItem(error, loader, date) }
        }
        // Loading placeholder: dimmed placeholder rows.
        else -> NccPage(
            width = NccPageWidth.Page,
            contentPadding = PaddingValues(bottom = bottomInset),
            modifier = Modifier.alpha(0.4f)
        ) {
            // Hero, cover and click handler are null, so placeholder rows show no hero and cannot
            // be opened.
            dayContent(PLACEHOLDER, date, today, null, null, nowMs, null)
        }
    }
}

/** Hero card for the next ride: cover and details side by side on regular or wider layouts,
 *  cover stacked above the details otherwise. The whole card is one button. */
@Composable
internal fun ServicesNextRideHero(
    card: ServiceCard,
    coverUrl: String?,
    dayChip: String?,
    countdown: String?,
    onClick: () -> Unit,
) {
    val layout = nccLayout()
    val shape = RoundedCornerShape(NccRadius.card)
    val row = layout.isRegularOrWider
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.card, shape)
            // 1.5dp translucent azure border around the card.
            .border(1.5.dp, BkColor.azure.copy(alpha = 0.55f), shape)
            // Single clickable for the whole card.
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("today-hero-next-ride"),
    ) {
    if (row) {
    // Regular or wider: the side-by-side cover + details row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(layout.pick(10.dp, 14.dp, 16.dp)),
        horizontalArrangement = Arrangement.spacedBy(layout.pick(16.dp, 20.dp, 24.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeroCover(
            url = coverUrl,
            modifier = Modifier.size(
                width = layout.pick(150.dp, 180.dp, 200.dp, 240.dp),
            height = layout.pick(120.dp, 112.dp, 120.dp, 144.dp),
            ),
        )
        // Weight gives the details whatever width the cover and chevron leave.
        HeroDetails(card = card, dayChip = dayChip, countdown = countdown, modifier = Modifier.weight(1f))
        // The chevron has no content description; the card's clickable already carries the button
        // role.
        Icon(
            imageVector = NccIcons.chevronRight,
            contentDescription = null,
            tint = BkColor.faint,
            modifier = Modifier.size(20.dp),
        )
    }
    } else {
    // Narrower layouts: give the cover the card's width above the details instead of
    // squeezing both into a cramped side-by-side row.
    Layout(
        contents = listOf(
            { HeroCover(url = coverUrl, modifier = Modifier) },
            { HeroDetails(card = card, dayChip = dayChip, countdown = countdown, modifier = Modifier) },
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
        measurePolicy = remember {
            // Stacks the cover slot above the details slot.
            MultiContentMeasurePolicy { (coverMeasurables, detailMeasurables), constraints ->
                val itemConstraints = constraints.copy(minHeight = 0)
                // Cover placeables come before detail placeables, so the loop below stacks the
                // cover on top. Each child is measured with a minimum height of 0 so it keeps its
                // own height instead of being stretched to the card's minimum.
                val placeables = coverMeasurables.map { it.measure(itemConstraints) } +
                    detailMeasurables.map { it.measure(itemConstraints) }
                // The widest child sets the width; with no children the minimum width is used.
                val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
                // Heights add up because children are stacked, e.g. a 120px cover and 80px details
                // give 200px, then clamped to the incoming constraints.
                val height = placeables.sumOf { it.height }
                layout(
                    width.coerceIn(constraints.minWidth, constraints.maxWidth),
                    height.coerceIn(constraints.minHeight, constraints.maxHeight),
                ) {
                    // Running top offset: each child starts where the previous one ended.
                    // placeRelative keeps x = 0 at the start edge in right-to-left layouts.
                    var y = 0
                    placeables.forEach {
                        it.placeRelative(0, y)
                        y += it.height
                    }
                }
            }
        },
    )
    }    // else phone Compact
    }    // Box
}

// The hero card's details block: the kicker, the day and countdown chips, the time,
// the route, the guest line, the meta line and the child-seat pill.
@Composable
private fun HeroDetails(
    card: ServiceCard,
    dayChip: String?,
    countdown: String?,
    modifier: Modifier,
) {
    val nlc = nccLayout()
    // Only the route size depends on this. Narrower layouts use a fixed 15 instead of the
    // card-title size.
    val regular = nlc.isRegularOrWider
    val metaPx = NccFont.size(NccFont.Style.Meta, nlc)
    // Also sets the time's letter spacing to -2% of its size; a size of 40 gives -0.8.
    val amountPx = NccFont.size(NccFont.Style.AmountXL, nlc)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(nlc.pick(5.dp, 6.dp, 7.dp)),
        horizontalAlignment = Alignment.Start,
    ) {
        // Day chip + countdown pill + kicker, adaptive horizontal/vertical
        NccFirstThatFits(
            {
                // Both layouts hold the same items in the same order, so whichever one is used,
                // nothing is dropped.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HeroKicker(nlc)
                    // A null countdown or day chip is left out. If both are null, only the kicker
                    // shows, and in the stacked layout the inner row is empty.
                    if (countdown != null) CountdownPill(countdown, nlc)
                    if (dayChip != null) NccPill(dayChip, tone = BkChipTone.Neutral)
                }
            },
            {
                Column(
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    HeroKicker(nlc)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (countdown != null) CountdownPill(countdown, nlc)
                        if (dayChip != null) NccPill(dayChip, tone = BkChipTone.Neutral)
                    }
                }
            },
        )

        // Time
        NccText(
            text = card.slotTime ?: "—",
            maxLines = 1,
            style = nccTextStyle(
                size = amountPx,
                weight = FontWeight.ExtraBold,
                color = BkColor.ink,
                tracking = amountPx * -0.02f,
            ),
        )

        // Route
        NccText(
            text = heroRoute(card),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = nccTextStyle(
                size = if (regular) NccFont.size(NccFont.Style.CardTitle, nlc) else 15f,
                weight = FontWeight.Bold,
                color = BkColor.ink,
            ),
        )

        // Pickup → drop-off with pin icon
        if (!card.routeLabel.isNullOrEmpty()) {
            // Shown only when routeLabel is non-empty, but the text uses fromLabel and toLabel,
            // and either one that is null renders as "—".
            HeroIconLine(
                NccIcons.mappin,
                "${card.fromLabel ?: "—"} → ${card.toLabel ?: "—"}",
                metaPx,
                2,
            )
        }
        // Guest
        card.guestName?.takeIf { it.isNotEmpty() }?.let {
            // An empty guest name is treated like a null one, so no line is drawn.
            HeroIconLine(NccIcons.person, it, metaPx, 1)
        }
        // Meta · service
        NccText(
            text = heroMetaLine(card),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = nccTextStyle(
                size = NccFont.size(NccFont.Style.Caption, nlc),
                color = BkColor.muted,
            ),
        )

        // Child seat
        if (NccServiceRules.showsChildSeat(card)) {
            // The 2.dp top padding is added on top of the column's own spacing.
            NccChildSeatPill(modifier = Modifier.padding(top = 2.dp))
        }
    }
}

/** Etichetta sopra la hero che introduce la prossima corsa. */
@Composable
private fun HeroKicker(layout: NccLayoutClass) {
    NccText(
        "PROSSIMA CORSA",
        maxLines = 1,
        style = nccTextStyle(
            NccFont.size(NccFont.Style.CardLabel, layout),
            FontWeight.SemiBold,
            BkColor.azure,
            tracking = 0.6f,
        ),
    )
}

/** Pillola azzurra con il countdown verso la prossima corsa. */
@Composable
private fun CountdownPill(text: String, layout: NccLayoutClass) {
    // One value sets both the clock icon size, read as dp, and the text size, so the icon scales
    // with the countdown digits.
    val size = NccFont.size(NccFont.Style.Pill, layout)
    Row(
        Modifier
            .background(BkColor.azure, CircleShape)
            .padding(horizontal = layout.pick(8.dp, 9.dp, 10.dp), vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the countdown text beside it already carries the
        // meaning.
        Icon(NccIcons.clock, null, Modifier.size(size.dp), tint = Color.White)
        NccText(text, maxLines = 1, style = nccTextStyle(size, FontWeight.Bold, Color.White))
    }
}

/** Riga icona + testo della hero: il testo si tronca con "…" oltre maxLines. */
@Composable
private fun HeroIconLine(icon: ImageVector, text: String, size: Float, maxLines: Int) {
    // Top alignment keeps the icon beside the first line when the text wraps onto several lines.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // The icon is drawn 2.dp larger than the text size and nudged 1.dp down. For size 14 the
        // icon is 16.dp.
        Icon(
            icon, null, tint = BkColor.muted,
            modifier = Modifier.padding(top = 1.dp).size(size.dp + 2.dp),
        )
        NccText(
            text,
            maxLines = maxLines, overflow = TextOverflow.Ellipsis,
            style = nccTextStyle(size, color = BkColor.muted),
        )
    }
}

// Cover image of the next-ride hero; shows the key mark when there is no image
// or once it has failed to load.
@Composable
private fun HeroCover(url: String?, modifier: Modifier) {
    val nl = nccLayout()
    val shape = RoundedCornerShape(NccRadius.tile)
    // Keyed on url, so a new url clears an earlier failure and its image is tried again; without
    // the key, one failed load would hide every later cover.
    var failed by remember(url) { mutableStateOf(false) }
    // Clipping before the background makes the cropped image follow the same rounded tile shape as
    // the tint.
    Box(
        modifier
            .clip(shape)
            .background(BkColor.azure.copy(alpha = 0.08f), shape),
        contentAlignment = Alignment.Center,
    ) {
        // onError only sets the flag; the next recomposition swaps the image for the key mark.
        if (url != null && !failed) {
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                onError = { failed = true },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            BkKeyMark(
                width = nl.pick(56.dp, 64.dp, 72.dp),
                height = nl.pick(26.dp, 30.dp, 34.dp),
                color = BkColor.azure,
            )
        }
    }
}

// Error item of a day page; retrying reloads the services of that day.
@Composable
private fun LazyItemScope.dayErrorItem(
    error: String,
    onRetry: suspend (LocalDate, Boolean) -> Unit,
    date: LocalDate
) {
    // Keyed on onRetry and date so the retry lambda keeps its identity until either changes; the
    // second argument is always true here.
    val retry: suspend () -> Unit = remember(onRetry, date) { suspend { onRetry(date, true) } }
    NccErrorState(
        title = "Impossibile caricare i servizi",
        message = error,
        onRetry = retry,
        modifier = Modifier.padding(top = 40.dp)
    )
}

/**
 * Adds the items of one day page: the next-ride hero (today only), then either the empty state
 * or a single timeline item holding every service of the day.
 */
private fun LazyListScope.dayContent(
    services: List<ServiceCard>,
    date: LocalDate,
    today: LocalDate,
    hero: ServiceCard?,
    heroCover: String?,
    nowMs: Long,
    onOpenRide: ((ServiceCard) -> Unit)?
) {
    // The hero card shows only on today's page, and only when rides can be opened.
    if (date == today && hero != null && onOpenRide != null) {
        item(key = "hero") {
            val dayChip = dayChipLabel(hero.date, today)
            val countdown = heroCountdown(hero, nowMs)
            val onClick = remember(onOpenRide, hero) { { onOpenRide(hero) } }
            ServicesNextRideHero(hero, heroCover, dayChip, countdown, onClick)
        }
    }

    if (services.isEmpty()) {
        item(key = "empty") { dayEmptyItem() }
        // Returning here keeps the timeline item from being added after the empty state.
        return
    }

    val ordered = timelineOrder(services)
    // Keys "hero", "empty" and "timeline" must stay distinct within one list.
    item(key = "timeline") {
        // One LazyColumn item holding all timeline rows; services are pre-ordered by [timelineOrder].
        val layout = nccLayout()
        Column {
            ordered.forEachIndexed { index, item ->
                val isFirst = index == 0
                val isLast = index == ordered.lastIndex
                // A service without a slot time shows a dash on the rail.
                val railTime = item.slotTime ?: "—"
                val stop = NccServiceRules.accent(item)
                // Past services are drawn at 0.85 alpha, not hidden.
                val past = isPast(item, nowMs)
                // The last row gets no trailing gap; a single service is both first and last.
                val rowGap = if (isLast) 0.dp else layout.pick(compact = 12.dp, regular = 14.dp, wide = 16.dp)
                NccTimelineRow(
                    time = railTime,
                    accent = stop,
                    modifier = Modifier.alpha(if (past) 0.85f else 1f),
                    isFirst = isFirst,
                    isLast = isLast,
                    gap = rowGap
                ) {
                    val supplierShort = supplierLabel(item)
                    // Stays null when rides can't be opened; remember keys on the item so each row
                    // keeps a stable click lambda across recompositions.
                    val openRide = onOpenRide?.let { open -> remember(open, item) { { open(item) } } }
                    NccServiceRow(
                        service = item,
                        supplier = supplierShort,
                        onClick = openRide,
                        testTag = "service-row",
                        lateMinutes = item.driverLateMinutes,

                        live = item.live
                    )
                }
            }
        }
    }
}

// Empty item of a day page with no services.
@Composable
private fun dayEmptyItem() {
    NccEmptyState(NccIcons.calendar, "Nessuna corsa in questo giorno", Modifier.padding(top = 40.dp))
}

// The screen's large title, inset by the page gutter.
@Composable
private fun NccLargeTitle(text: String) {
    NccText(
        text,
        Modifier.padding(horizontal = localNccPageGutter.current ?: 0.dp).semantics { heading() },
        style = NccFont.of(NccFont.Style.LargeTitle, nccLayout(), BkColor.ink),
    )
}

/** Runs [block] every [periodMs] while [lifecycle] is STARTED, the first time at once if [runImmediately]. */
private suspend fun pollWhileStarted(lifecycle: Lifecycle, periodMs: Long, runImmediately: Boolean, block: suspend () -> Unit) {
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        if (!runImmediately) delay(periodMs)
        while (true) {
            block()
            delay(periodMs)
        }
    }
}
