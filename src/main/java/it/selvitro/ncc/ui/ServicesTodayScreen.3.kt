package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccLiveRules
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readDate(state: MutableState<LocalDate>): LocalDate = state.value

private fun readCard(state: MutableState<ServiceCard?>): ServiceCard? = state.value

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
private suspend fun loadServices(
    cache: SnapshotStateMap<String, List<ServiceCard>>,
    api: NccApi,
    errors: SnapshotStateMap<String, String>,
    date: LocalDate,
    force: Boolean,
) {
    val key = dayKey(date)
    // Without force, any cached day is skipped, including one cached as an empty list.
    if (!force && cache.containsKey(key)) return
    try {
        // On success the fresh list replaces the cached one and any earlier error for that day is
        // cleared. On failure the previous list stays in the cache next to the error.
        cache[key] = api.services(key).services
        errors.remove(key)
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

private suspend fun reloadTodayIfLive(
    cache: SnapshotStateMap<String, List<ServiceCard>>,
    api: NccApi,
    errors: SnapshotStateMap<String, String>,
    force: Boolean,
) {
    val today = NccLiveRules.romeToday()
    val current = cache[today]
    // A day not yet cached is checked as an empty list. With force the rule is bypassed.
    if (force || NccLiveRules.shouldRefresh(current ?: emptyList(), today)) {
        // Always forced, so the cache check in loadServices cannot skip the reload.
        loadServices(cache, api, errors, java.time.LocalDate.parse(today), force = true)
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
    selected: LocalDate?,
    cache: SnapshotStateMap<String, List<ServiceCard>>,
    errors: SnapshotStateMap<String, String>,
    contentPadding: PaddingValues,
    api: NccApi,
    onOpenService: (ServiceCard) -> Unit,
    selectedDateState: MutableState<LocalDate>,
    nowMsState: MutableState<Long>,
    nextGlobalState: MutableState<ServiceCard?>,
    vehicleLabel: (String) -> String,
    pageIndex: Int,
) {
    val date = windowDates(selected = readDate(state = selectedDateState))[pageIndex]
    val key = dayKey(date)
    val isSelected = date == selected
    val dayError = errors[key]
    // Prossimo servizio della giornata; se non ce ne sono più si ripiega
    // sul prossimo servizio globale, così resta visibile qualcosa in alto.
    val next =
        if (isSelected) {
            // This branch runs only when date equals selected, and date is never null, so selected
            // is non-null here.
            nextUpcoming(services = cache[dayKey(selected!!)].orEmpty(), nowMs = readNowMs(state = nowMsState))
                ?: readCard(state = nextGlobalState)
        } else {
            null
        }
    val nextVehicle = next?.let { vehicleLabel(it.assignedVehicleId) }
    val nowMs = readNowMs(state = nowMsState)
    val pageBottomPadding = contentPadding.calculateBottomPadding()
    val onRefresh =
        remember(api) {
            val refresh: suspend (LocalDate, Boolean) -> Unit = { day, force ->
                loadServices(cache, api, errors, day, force)
            }
            refresh
        }
    DayPage(
        date = date,
        selectedDate = selected!!,
        services = cache[key],
        error = dayError,
        nextService = next,
        nextVehicleLabel = nextVehicle,
        nowMs = nowMs,
        bottomInset = pageBottomPadding,
        onRefresh = onRefresh,
        onOpenService = onOpenService,
    )
}
