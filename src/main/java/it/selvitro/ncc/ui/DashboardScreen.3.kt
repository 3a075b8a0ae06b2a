package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.StatsBySource
import it.selvitro.ncc.data.StatsData
import it.selvitro.ncc.data.StatsReviews
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccMetricStrip
import it.selvitro.ncc.design.nccLayout

/**
 * All-zero stats drawn faded while the first load runs, so the layout does not jump when real
 * numbers arrive.
 */
private val STATS_PLACEHOLDER = StatsData(
    ridesCount = 0, revenue = 0.0, ivaAmount = 0.0, unpaidCount = 0, unpaidAmount = 0.0,
    onlineRevenue = 0.0, bySource = StatsBySource(), byDriver = emptyList(),
    daily = emptyList(), reviews = StatsReviews(), statusCount = emptyMap(),
)

/**
 * Shared loader for the dashboard stats. With initial false the old data stays on screen and no
 * loading flag is raised, so a refresh does not fall back to the placeholder.
 */
private suspend fun dashboardScreenLoad(
    api: NccApi,
    loadingS: MutableState<Boolean>,
    periodS: MutableState<StatsPeriod>,
    dataS: MutableState<StatsData?>,
    errorS: MutableState<String?>,
    initial: Boolean,
) {
    if (initial) loadingS.value = true
    try {
        dataS.value = api.stats(periodS.value.query)
        errorS.value = null
    } catch (e: Exception) {
        // A failed load keeps the previous dataS value, so stale stats stay visible and the error
        // is shown only when there is nothing to show.
        errorS.value = e.message ?: "Errore di caricamento."
    }
    // Cleared after both success and failure, so the item falls through to the error branch when
    // no data was ever loaded.
    loadingS.value = false
}

// List item body: the stats, a faded placeholder while loading, or the error with a retry.
@Composable
private fun DashboardItemContent(
    data: StatsData?,
    onOpenDriver: (String, String) -> Unit,
    onOpenReviews: () -> Unit,
    api: NccApi,
    periodS: MutableState<StatsPeriod>,
    loadingS: MutableState<Boolean>,
    errorS: MutableState<String?>,
    dataS: MutableState<StatsData?>,
) {
    if (data != null) {
        DashboardContent(data, periodS.value, onOpenDriver = onOpenDriver, onOpenReviews = onOpenReviews)
    } else if (loadingS.value) {
        DashboardContent(STATS_PLACEHOLDER, periodS.value, Modifier.alpha(0.4f), interactive = false)
    } else {
        // Keyed on api and periodS, so retry reloads with the period selected at the time it is
        // pressed.
        val retry = remember(api, periodS) {
            suspend { dashboardScreenLoad(api, loadingS, periodS, dataS, errorS, true) }
        }
        NccErrorState("Impossibile caricare le statistiche", errorS.value, retry, Modifier.padding(top = 24.dp))
    }
}

@Composable
private fun DashboardContent(
    data: StatsData,
    period: StatsPeriod,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
    onOpenDriver: (String, String) -> Unit = { _, _ -> },
    onOpenReviews: () -> Unit = {},
) {
    val nlc = nccLayout()
    // The placeholder passes interactive = false, so taps on its driver or review rows do nothing.
    val openDriver: (String, String) -> Unit = if (interactive) onOpenDriver else { _, _ -> }
    val openReviews: () -> Unit = if (interactive) onOpenReviews else { -> }
    // No daily points and zero rides count as an empty period, shown as the empty state instead of
    // cards of zeros.
    if (data.daily.isEmpty() && data.ridesCount == 0) {
        NccEmptyState(
            icon = Icons.Filled.BarChart,
            title = "Nessun dato per il periodo",
            modifier = modifier.padding(top = 24.dp),
            hint = "I servizi registrati appariranno qui.",
        )
        return
    }
    if (nlc.isRegularOrWider) {
        WideContent(data = data, period = period, modifier = modifier, onOpenDriver = openDriver, onOpenReviews = openReviews)
    } else {
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            IncassatoCard(data, period)
            NccMetricStrip { metricTiles(data, boxed = false) }
            PerFonteCard(data.bySource)
            data.byDriver?.takeIf { it.isNotEmpty() }?.let { PerAutistaCard(it, openDriver) }
            data.reviews?.let { ReviewsCard(it, openReviews) }
        }
    }
}
