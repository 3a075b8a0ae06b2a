package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.NccDataRefresh
import it.selvitro.ncc.data.onBumpWhileStarted
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.ZoneId

/**
 * A fixed zone keeps day boundaries independent of the device's time zone.
 */
private val NCC_ROME_ZONE: ZoneId = ZoneId.of("Europe/Rome")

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
    coverUrl: (String) -> String = remember { { filename -> "https://ncc.example/images/rides/$filename" } },
    /** Whether this screen is the topmost destination. */
    isOnTop: Boolean = true,
    /** Which day opens first — `today` by default. Captured only on first composition (the saved value takes over
     *  after a process death via [rememberSaveable]). */
    initialDate: LocalDate = LocalDate.now(NCC_ROME_ZONE),
) {
    StatusBarIcons(dark = false)
    var selectedDate by rememberSaveable { mutableStateOf(initialDate) }

    // Search state is saved across recompositions and restored through [ServiceSearchState.saver].
    val search = rememberSaveable(saver = ServiceSearchState.saver) { ServiceSearchState() }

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
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }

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
            date = headerLabel,
            topPadding = contentPadding.calculateTopPadding(),
            onPrevious = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } },
            onNext = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } },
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
            pageContent(today, dayCache, errorByDay, contentPadding, api, onOpenRide, selectedDate, nowMs, nextService, coverUrl, page)
        }
    }

    // The search sheet is shown only while this screen is on top.
    if (search.isPresented && isOnTop) {
        ServiceSearchSheet(api = api, searchState = search, onOpenRide = onOpenRide)
    }
}
