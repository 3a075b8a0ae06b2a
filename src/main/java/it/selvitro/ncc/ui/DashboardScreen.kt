/*
 * Renders the stats dashboard: a period switch above either the loaded stats, a faded fixed sample
 * while the first load runs, or an error with retry. DashboardScreen owns four state holders
 * (period, data, loading, error) and hands them to dashboardScreenLoad, which fetches stats for
 * the selected period and writes the results back. DashboardItemContent picks what to draw from
 * those holders. DashboardContent then builds cards for a single-column layout or for
 * WideContent's two rows. The pure helpers above the composables turn raw stats fields into chart
 * bars, labels and Italian text so the cards only lay them out.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.StatsBySource
import it.selvitro.ncc.data.StatsDailyPoint
import it.selvitro.ncc.data.StatsData
import it.selvitro.ncc.data.StatsDriverRow
import it.selvitro.ncc.data.StatsReviews
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSegmented
import it.selvitro.ncc.design.nccLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccMetricStrip
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccCardLabel
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccFitText
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.nccFont
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.sp
import com.patrykandpatrick.vico.compose.cartesian.CartesianChartHost
import com.patrykandpatrick.vico.compose.cartesian.rememberCartesianChart
import com.patrykandpatrick.vico.compose.cartesian.rememberVicoScrollState
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberAxisLabelComponent
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberBottom
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberStart
import com.patrykandpatrick.vico.compose.cartesian.layer.rememberColumnCartesianLayer
import com.patrykandpatrick.vico.compose.common.fill
import com.patrykandpatrick.vico.compose.common.component.rememberLineComponent
import com.patrykandpatrick.vico.compose.common.shape.rounded
import com.patrykandpatrick.vico.core.cartesian.axis.HorizontalAxis
import com.patrykandpatrick.vico.core.cartesian.axis.VerticalAxis
import com.patrykandpatrick.vico.core.cartesian.data.CartesianChartModelProducer
import com.patrykandpatrick.vico.core.cartesian.data.CartesianValueFormatter
import com.patrykandpatrick.vico.core.cartesian.data.columnSeries
import com.patrykandpatrick.vico.core.cartesian.layer.ColumnCartesianLayer
import com.patrykandpatrick.vico.core.common.component.TextComponent
import com.patrykandpatrick.vico.core.common.shader.ShaderProvider
import com.patrykandpatrick.vico.core.common.shape.CorneredShape
import com.patrykandpatrick.vico.core.common.shape.DashedShape
import com.patrykandpatrick.vico.core.common.shape.Shape
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccMetricTile
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.ui.graphics.vector.ImageVector
import it.selvitro.ncc.design.NccDividedColumn
import it.selvitro.ncc.design.NccGroupScope
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccText
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.automirrored.filled.StarHalf
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.ncc.design.NccSize
import it.selvitro.ncc.design.NccServiceRules.currency
import it.selvitro.ncc.design.nccTextStyle

/**
 * Fixed stats drawn at 0.4 alpha, with every tap turned off, by DashboardItemContent while the
 * first load runs and no real data exists yet; nothing else reads it.
 */
private val STATS_PLACEHOLDER = StatsData(
    revenue = 1240.0,
    ridesCount = 12,
    avgRide = 103.0,
    pendingBalance = 332.0,
    bySource = StatsBySource(bk = 980.0, direct = 180.0, supplier = 80.0),
    byDriver = listOf(
        StatsDriverRow(name = "Nome Cognome", rides = 7, revenue = 720.0, pending = 120.0),
        StatsDriverRow(name = "Nome Cognome", rides = 5, revenue = 520.0, pending = 0.0),
    ),
    daily = listOf(
        StatsDailyPoint("2026-06-29", 220.0),
        StatsDailyPoint("2026-06-30", 300.0),
        StatsDailyPoint("2026-07-01", 180.0),
        StatsDailyPoint("2026-07-02", 260.0),
        StatsDailyPoint("2026-07-03", 320.0),
        StatsDailyPoint("2026-07-04", 90.0),
        StatsDailyPoint("2026-07-05", 0.0),
    ),
    reviews = StatsReviews(rating = 4.8, count = 23, url = "https://site.example"),
)

/**
 * Short weekday names in Italian, used only for the weekly chart's bar labels.
 */
private val CHART_WEEKDAY_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEE", Locale.ITALIAN)

/**
 * Matches the raw text against each period's query string; an unknown or empty value falls back to
 * Week rather than failing.
 */
fun parseStatsPeriod(raw: String): StatsPeriod =
    StatsPeriod.entries.firstOrNull { it.query == raw } ?: StatsPeriod.Week

/**
 * An ISO day string gives its day of month; any text that LocalDate.parse rejects gives 0 instead
 * of throwing, so one bad point cannot break the monthly chart.
 */
fun chartDayNumber(day: String): Int =
    runCatching { LocalDate.parse(day).dayOfMonth }.getOrDefault(0)

/**
 * The weekday name is capitalised on its first character only; an unparsable day is returned
 * unchanged and becomes the label itself.
 */
fun chartWeekdayLabel(day: String): String =
    runCatching {
        LocalDate.parse(day).format(CHART_WEEKDAY_FORMAT).replaceFirstChar { it.uppercase() }
    }.getOrElse { day }

/**
 * Builds two parallel lists of equal length, so bar i's amount and its label share index i;
 * IncassatoChart's axis formatter relies on that pairing.
 */
fun dashboardChartData(daily: List<StatsDailyPoint>, period: StatsPeriod): DashboardChartData =
    DashboardChartData(
        amounts = daily.map { it.amount },
        labels = daily.map { point ->
            when (period) {
                // Weekly bars are labelled by weekday name.
                StatsPeriod.Week -> chartWeekdayLabel(point.day)
                // Monthly bars are labelled by day of month, or "0" when the day cannot be parsed.
                StatsPeriod.Month -> chartDayNumber(point.day).toString()
            }
        },
    )

/**
 * Builds the driver row's subtitle: for example, rides 1 with pending 0 gives "1 corsa", while
 * rides 3 with pending above zero gives "3 corse" followed by the formatted pending amount and "da
 * incassare".
 */
fun driverSubtitle(rides: Int, pending: Double): String {
    // Only exactly one ride takes the singular; 0 reads "0 corse".
    val corse = if (rides == 1) "1 corsa" else "$rides corse"
    return if (pending > 0) "$corse · ${currency(pending)} da incassare" else corse
}

// Star at position index is full or half depending on how close the rating gets to it.
fun starKind(index: Int, rating: Double): StarKind {
    // Star at index i stands for the value i + 1. For example, with rating 4.3 the fifth star has
    // value 5: 4.3 is below 4.75 but at least 4.25, so it is Half. With rating 4.8 it is Full;
    // with rating 4.2 it is Empty.
    val value = (index + 1).toDouble()
    return when {
        rating >= value - 0.25 -> StarKind.Full
        rating >= value - 0.75 -> StarKind.Half
        else -> StarKind.Empty
    }
}

/**
 * Singular only for exactly one review; 0 uses the plural form.
 */
fun reviewCountLabel(count: Int): String =
    if (count == 1) "1 recensione sul sito" else "$count recensioni sul sito"

/**
 * Period lives in rememberSaveable, so it survives recreation. Data, loading and error use plain
 * remember and are fetched again when the screen is recreated.
 */
@Composable
fun DashboardScreen(
  api: NccApi,
  onBack: () -> Unit,
  contentPadding: PaddingValues = PaddingValues(),
  onOpenDriver: (entityId: String, name: String) -> Unit = { _, _ -> },
  onOpenReviews: () -> Unit = {},
) {
  // Status bar icons are set to light (non-dark) on entering this screen.
  StatusBarIcons(dark = false)
  val periodState = rememberSaveable { mutableStateOf(StatsPeriod.Week) }
  var period by periodState
  val dataState = remember { mutableStateOf<StatsData?>(null) }
  val loadingState = remember { mutableStateOf(true) }
  val errorState = remember { mutableStateOf<String?>(null) }
  // The effect restarts on each period change and cancels the running load. It passes initial as
  // true only while no stats have loaded yet, so later switches keep the old stats on screen
  // instead of going back to the faded sample.
  LaunchedEffect(period) { dashboardScreenLoad(api, loadingState, periodState, dataState, errorState, dataState.value == null) }
  // Read on each recomposition so refresh availability and DashboardItemContent follow the latest
  // load result.
  val data = dataState.value
  // A manual refresh is only offered once stats are on screen.
  val refreshNow: (suspend () -> Unit)? = data?.let { remember(api, periodState) { suspend { dashboardScreenLoad(api, loadingState, periodState, dataState, errorState, false) } } }
  NccPage(
    contentPadding = contentPadding,
    header = { NccPushHeader(title = "Full Dashboard", onBack = onBack, backLabel = "Gestione") },
    onRefresh = refreshNow,
  ) {
    item(key = "period") {
      // The switch writes period, which restarts the LaunchedEffect above. On Compact layouts it
      // is told to fill the width.
      NccSegmented(options = listOf(StatsPeriod.Week to "Settimana", StatsPeriod.Month to "Mese"), selected = period, onSelect = { period = it }, fill = nccLayout() == NccLayoutClass.Compact)
    }
    item(key = "content") {
      // Receives the raw state holders as well as data, because the retry path must be able to
      // start a new load.
      DashboardItemContent(data, onOpenDriver, onOpenReviews, api, periodState, loadingState, errorState, dataState)
    }
  }
}

/**
 * Fetches stats for the period in periodState and writes either dataState or errorState.
 * Concurrent callers are the effect, the refresh and the retry; the period check after the request
 * lets only the answer for the current period land.
 */
internal suspend fun dashboardScreenLoad(
    api: NccApi,
    loadingState: MutableState<Boolean>,
    periodState: MutableState<StatsPeriod>,
    dataState: MutableState<StatsData?>,
    errorState: MutableState<String?>,
    initial: Boolean,
) {
    // Only an initial load raises the loading flag. Refreshes and period switches with data
    // already present leave it as is, so the faded sample never replaces real stats.
    if (initial) loadingState.value = true
    // The period is captured before the request so it can be compared with the selection once the
    // answer comes back.
    val requested = periodState.value
    try {
        // The period's query string is the only argument sent.
        val result = api.stats(requested.query)
        // A period picked while this ran has its own load; this answer is dropped.
        if (requested != periodState.value) return
        // A successful load replaces the stats and clears any earlier error.
        dataState.value = result
        errorState.value = null
    } catch (e: CancellationException) {
        // Cancellation, for example from the effect restarting on a new period, is rethrown so it
        // is not reported as a load error.
        throw e
    } catch (e: Exception) {
        // A failure for a period that is no longer selected is ignored, just like a stale success.
        if (requested != periodState.value) return
        // A failed load keeps the previous dataState value, so stale stats stay visible and the error
        // is shown only when there is nothing to show.
        errorState.value = e.message ?: "Errore di caricamento."
    }
    // Reached only when the requested period still matches, after success or failure. Stale calls
    // return early and leave the flag to the load for the newer period.
    loadingState.value = false
}

// List item body: the stats, a faded placeholder while loading, or the error with a retry.
@Composable
private fun DashboardItemContent(
    data: StatsData?,
    onOpenDriver: (String, String) -> Unit,
    onOpenReviews: () -> Unit,
    api: NccApi,
    periodState: MutableState<StatsPeriod>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    dataState: MutableState<StatsData?>,
) {
    // Data is checked first, so stats already on screen keep showing even while another load runs
    // or after a later failure.
    if (data != null) {
        DashboardContent(data, periodState.value, onOpenDriver = onOpenDriver, onOpenReviews = onOpenReviews)
    } else if (loadingState.value) {
        // The sample is drawn with interactive false, so its driver rows and reviews card do
        // nothing when tapped.
        DashboardContent(STATS_PLACEHOLDER, periodState.value, Modifier.alpha(0.4f), interactive = false)
    } else {
        // Keyed on api and periodState, so retry reloads with the period selected at the time it is
        // pressed.
        val retry = remember(api, periodState) {
            // initial is true here, so the loading flag goes up and the faded sample replaces the
            // error while the retry runs.
            suspend { dashboardScreenLoad(api, loadingState, periodState, dataState, errorState, true) }
        }
        // Shows the load error's message, or the fallback text dashboardScreenLoad wrote when the
        // exception had none.
        NccErrorState("Impossibile caricare le statistiche", errorState.value, retry, Modifier.padding(top = 24.dp))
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
    // The layout class decides between the single column below and WideContent.
    val nlc = nccLayout()
    // With interaction off, both callbacks become no-ops, so every card below receives inert
    // handlers without needing its own flag.
    val openDriver: (String, String) -> Unit = if (interactive) onOpenDriver else { _, _ -> }
    val openReviews: () -> Unit = if (interactive) onOpenReviews else { -> }
    // The empty state appears only when there are no daily points and no rides. Daily points with
    // zero rides, or rides with no daily points, still show the cards.
    if (data.daily.isEmpty() && data.ridesCount == 0) {
        NccEmptyState(
            icon = Icons.Filled.BarChart,
            title = "Nessun dato per il periodo",
            modifier = modifier.padding(top = 24.dp),
            message = "I servizi registrati appariranno qui.",
        )
        // Skips both layouts once the empty state is drawn.
        return
    }
    if (nlc.isRegularOrWider) {
        // WideContent gets the possibly no-op callbacks, not the raw ones, so the faded sample
        // stays inert on wide screens too.
        WideContent(data = data, period = period, modifier = modifier, onOpenDriver = openDriver, onOpenReviews = openReviews)
    } else {
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The income card with its chart leads the column.
            IncassatoCard(data, period)
            // The strip uses the scope-based tile builder with boxed false; wide layouts use
            // MetricTiles instead.
            NccMetricStrip { metricTiles(data, boxed = false) }
            // Per-source totals always show in the column layout, even when all three are zero.
            PerFonteCard(data.bySource)
            // A null or empty driver list hides the per-driver card entirely.
            data.byDriver?.takeIf { it.isNotEmpty() }?.let { PerAutistaCard(it, openDriver) }
            // Without review data there is no reviews card.
            data.reviews?.let { ReviewsCard(it, openReviews) }
        }
    }
}

/**
 * Layout della dashboard per schermi larghi: incassi, metriche e fonti in
 * prima riga, autisti e recensioni in seconda riga.
 */
@Composable
private fun WideContent(
    data: StatsData,
    period: StatsPeriod,
    modifier: Modifier,
    onOpenDriver: (String, String) -> Unit,
    onOpenReviews: () -> Unit,
) {
    // The layout class chooses the gaps here and the tile spacing below.
    val lc = nccLayout()
    val gap = lc.pick(16.dp, 18.dp, 20.dp)
    // A null driver list is treated as empty, so the checks below need only isNotEmpty.
    val byDriver = data.byDriver ?: emptyList()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.Start,
    ) {
        // Row 1: income hero (50%) + metric tiles (50%).
        // Right column inner split: metric tiles on top,
        // PerFonte bar chart stretches to fill rest of height.
        Row(
            // IntrinsicSize.Min sizes the row to its cards' natural
            // min height; fillMaxHeight inside each card then makes
            // the right column (and PerFonte card) stretch to match
            // the IncassatoCard height.
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            // Half the first row, stretched to the row height set by IntrinsicSize.Min.
            IncassatoCard(
                stats = data,
                period = period,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            // Right half: tiles on top, with the per-source card below.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(gap),
            ) {
                Row(
                    // Metric tiles keep their intrinsic height.
                    horizontalArrangement = Arrangement.spacedBy(lc.pick(10.dp, 12.dp, 14.dp)),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One call places all three tiles; each receives the same weight modifier, so
                    // they split the row into three equal widths.
                    MetricTiles(data, true, modifier = Modifier.weight(1f))
                }
                // The weight gives this card the column height left after the tiles and gap,
                // lining its bottom up with the income card.
                PerFonteCard(
                    bySource = data.bySource,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Row 2: per autista + stato recensioni
        if (byDriver.isNotEmpty() || data.reviews != null) {
            // Drawn when at least one of the two cards has content.
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                // Each half keeps its weight even when empty, so a lone card still takes only half
                // the width.
                Box(modifier = Modifier.weight(1f)) {
                    // An empty driver list leaves the left half blank.
                    if (byDriver.isNotEmpty()) {
                        PerAutistaCard(byDriver, onOpenDriver)
                    }
                }
                // Without review data the right half stays blank.
                Box(modifier = Modifier.weight(1f)) {
                    // The reviews card sits in the right half of the second row.
                    data.reviews?.let { ReviewsCard(it, onOpenReviews) }
                }
            }
        }
    }
}

/**
 * Card with the revenue total and, when daily points exist, a bar chart of them.
 */
@Composable
private fun IncassatoCard(stats: StatsData, period: StatsPeriod, modifier: Modifier = Modifier) {
    // The layout class is needed for the compact check and the chart height.
    val nlc = nccLayout()
    // Rebuilt only when the daily points or the period change, not on every recomposition.
    val chartData = remember(stats.daily, period) { dashboardChartData(stats.daily, period) }
    NccCard(modifier, NccDims.cardPadding(nlc)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // On compact screens the weekly chart sits beside the amount instead of below it.
            if (nlc == NccLayoutClass.Compact && period == StatsPeriod.Week && stats.daily.isNotEmpty()) {
                // Compact weekly layout: the amount takes the remaining width next to a fixed 170
                // by 104 dp chart.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight lets the amount shrink to leave room for the fixed-width chart.
                    IncassatoAmount(stats, Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    IncassatoChart(chartData, Modifier.width(170.dp).height(104.dp))
                }
            } else {
                // Every other layout or period stacks the amount above a full-width chart.
                IncassatoAmount(stats)
                // With no daily points only the amount shows, so IncassatoChart is never given an
                // empty list from here.
                if (stats.daily.isNotEmpty()) {
                    // The chart height grows with the layout class.
                    IncassatoChart(
                        chartData,
                        Modifier
                            .fillMaxWidth()
                            .height(nlc.pick(120.dp, 200.dp, 230.dp, 260.dp)),
                    )
                }
            }
        }
    }
}

/**
 * Label plus the revenue total, fitted to the available width.
 */
@Composable
private fun IncassatoAmount(stats: StatsData, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        NccCardLabel("Incassato")
        // The third argument is passed to NccFitText alongside the formatted revenue and its
        // style.
        NccFitText(
            currency(stats.revenue),
            nccFont(NccFont.Style.AmountXL, BkColor.ink),
            0.6f,
        )
    }
}

/**
 * Draws the daily amounts as a non-scrolling column chart whose bottom labels come from the
 * matching label list.
 */
@Composable
private fun IncassatoChart(data: DashboardChartData, modifier: Modifier = Modifier) {
    // The layout class sets the bar thickness, the text sizes and whether the value axis shows.
    val nlc = nccLayout()
    // Created once per composition and reused; new amounts reach it through transactions, not
    // through a new producer.
    val producer = remember { CartesianChartModelProducer() }
    // Runs again whenever the amount list changes and pushes it as the only column series.
    LaunchedEffect(data.amounts) {
        // An empty list is skipped, so the producer keeps its last model.
        if (data.amounts.isEmpty()) return@LaunchedEffect
        // The series is sent through a transaction on the shared producer.
        producer.runTransaction {
            columnSeries {
                // Every amount becomes one bar, in list order.
                series(data.amounts)
            }
        }
    }
    // Each bar is filled with a vertical gradient between two azure shades, with only the top
    // corners rounded.
    val column = rememberLineComponent(
        fill = fill(
            ShaderProvider.verticalGradient(
                intArrayOf(BkColor.azure.toArgb(), BkColor.azure2.toArgb()),
            )
        ),
        thickness = nlc.pick(14.dp, 36.dp, 44.dp),
        shape = CorneredShape.rounded(topLeft = 6.dp, topRight = 6.dp, bottomRight = 0.dp, bottomLeft = 0.dp),
    )
    // Kept in a local so the formatter below can capture the list and be rebuilt only when it
    // changes.
    val labels = data.labels
    // The value axis with dashed guidelines appears only at Regular width or wider; compact charts
    // show bars and day labels only.
    val startAxis = if (nlc.isRegularOrWider) VerticalAxis.rememberStart(
        line = null,
        guideline = rememberLineComponent(
            fill = fill(BkColor.line2),
            thickness = 0.5.dp,
            shape = DashedShape(shape = Shape.Rectangle, dashLengthDp = 3f, gapLengthDp = 3f),
        ),
        label = rememberAxisLabelComponent(
            color = BkColor.faint,
            textSize = NccFont.size(NccFont.Style.Caption, nlc).sp,
        ),
        tick = null,
        itemPlacer = remember { VerticalAxis.ItemPlacer.count({ 4 }) },
    ) else null
    // A single column layer, the optional start axis and a label-only bottom axis make up the
    // chart.
    val chart = rememberCartesianChart(
        rememberColumnCartesianLayer(
            ColumnCartesianLayer.ColumnProvider.series(column),
        ),
        startAxis = startAxis,
        bottomAxis = HorizontalAxis.rememberBottom(
            line = null,
            label = remember(nlc) {
                // Labels are never truncated, so full weekday names or day numbers show under each
                // bar.
                TextComponent(
                    color = BkColor.muted.toArgb(),
                    textSizeSp = nlc.pick(11f, 12f, 13f),
                    truncateAt = null,
                )
            },
            valueFormatter = remember(labels) {
                // The x value is the bar index, which matches the label list built by
                // dashboardChartData; an index out of range gets an empty label.
                CartesianValueFormatter { _, d, _ ->
                    val idx = d.toInt()
                    // Out-of-range indexes draw no text.
                    if (idx in labels.indices) labels[idx] else ""
                }
            },
            tick = null,
            guideline = null,
            // With few bars every label is shown.
            itemPlacer = if (labels.size <= 7) {
                // Spacing 1 puts a label under every bar, such as all seven days of a week.
                HorizontalAxis.ItemPlacer.aligned(spacing = { 1 })
            } else {
                // Longer series, like a month, use the library's default label spacing.
                HorizontalAxis.ItemPlacer.aligned()
            },
        ),
    )
    // Scrolling is disabled, so all bars fit within the given size.
    CartesianChartHost(
        chart = chart,
        modelProducer = producer,
        scrollState = rememberVicoScrollState(scrollEnabled = false),
        modifier = modifier,
    )
}

/**
 * Three tiles for the wide layout's row; the caller's modifier applies to all three, so each one
 * takes an equal share.
 */
@Composable
private fun MetricTiles(data: StatsData, boxed: Boolean, modifier: Modifier = Modifier) {
    // The ride count is shown as a plain integer.
    NccMetricTile(
        icon = Icons.Filled.DirectionsCar,
        label = "Corse",
        value = data.ridesCount.toString(),
        modifier = modifier,
        boxed = boxed,
    )
    // The average ride value is shown in currency.
    NccMetricTile(
        icon = NccIcons.eurosign,
        label = "Media",
        value = currency(data.avgRide),
        modifier = modifier,
        boxed = boxed,
    )
    // Pending balance uses amber for both icon and value.
    NccMetricTile(
        icon = NccIcons.clock,
        label = "Sospesi",
        value = currency(data.pendingBalance),
        modifier = modifier,
        iconColor = BkColor.amber,
        valueColor = NccColor.amberText,
        boxed = boxed,
    )
}

// ===========================================================================
// METRIC GRID
// ===========================================================================

private fun NccGroupScope.metricTiles(stats: StatsData, boxed: Boolean) {
    // Same three tiles as MetricTiles, added as items of the strip's group scope for the compact
    // layout.
    item {
        NccMetricTile(
            icon = Icons.Filled.DirectionsCar, label = "Corse",
            value = stats.ridesCount.toString(),
            boxed = boxed,
        )
    }
    // The average ride value is shown in currency.
    item {
        NccMetricTile(
            icon = NccIcons.eurosign, label = "Media",
            value = currency(stats.avgRide),
            boxed = boxed,
        )
    }
    // Pending balance keeps the amber colouring of the wide version.
    item {
        NccMetricTile(
            icon = NccIcons.clock, label = "Sospesi",
            value = currency(stats.pendingBalance),
            iconColor = it.selvitro.core.design.BkColor.amber,
            valueColor = NccColor.amberText,
            boxed = boxed,
        )
    }
}

// ===========================================================================
// LABELED CARD shell
// ===========================================================================

@Composable
private fun LabeledCard(
    title: String,
    modifier: Modifier = Modifier,
    rows: NccGroupScope.() -> Unit,
) {
    // Gives a card with a title label over divided rows; the card itself has zero padding, so only
    // the label carries the inset.
    val layout = nccLayout()
    NccCard(modifier = modifier, padding = 0.dp) {
        // Inset for the label, chosen by the layout class.
        val pad = layout.pick(compact = 14.dp, regular = 16.dp, wide = 18.dp)
        // A small bottom padding keeps the label close to the first row.
        NccCardLabel(
            text = title,
            modifier = Modifier.padding(start = pad, end = pad, top = pad, bottom = 4.dp),
        )
        // The caller's rows go to NccDividedColumn, followed by a small bottom gap.
        NccDividedColumn(modifier = Modifier.padding(bottom = 4.dp), rows)
    }
}

/**
 * Three fixed rows, one per stats source, in a set order, each with its own colour.
 */
@Composable
private fun PerFonteCard(bySource: StatsBySource, modifier: Modifier = Modifier) {
    // The card's modifier comes from the caller, so WideContent's weight takes effect here.
    LabeledCard(
        title = "Per fonte",
        modifier = modifier,
        rows = {
            item {
                // Row for the bk total.
                SourceRow(
                    icon = Icons.Filled.VpnKey, tint = it.selvitro.core.design.BkColor.azure,
                    title = "Blue Keys", amount = bySource.bk,
                )
            }
            item {
                // Row for the direct total.
                SourceRow(
                    icon = Icons.Filled.Person, tint = it.selvitro.core.design.BkColor.ok,
                    title = "Clienti diretti", amount = bySource.direct,
                )
            }
            item {
                // Row for the supplier total.
                SourceRow(
                    icon = Icons.Filled.DirectionsCar, tint = it.selvitro.core.design.BkColor.amber,
                    title = "Fornitori", amount = bySource.supplier,
                )
            }
        },
    )
}

/**
 * One source line: a tinted circle icon, a title and the amount on the right.
 */
@Composable
private fun SourceRow(
    icon: ImageVector,
    tint: androidx.compose.ui.graphics.Color,
    title: String,
    amount: Double,
) {
    // The amount is the trailing content, so titles line up on the left.
    NccListRow(
        leading = NccLeading.Circle(icon = icon, color = tint),
        title = title,
        trailing = { AmountText(amount) },
    )
}

/**
 * Currency amount drawn on a single line with no wrapping; used for source and driver totals.
 */
@Composable
private fun AmountText(amount: Double) {
    // The AmountM style keeps all right-hand amounts consistent.
    NccText(
        text = currency(amount),
        softWrap = false,
        maxLines = 1,
        style = nccFont(NccFont.Style.AmountM, BkColor.ink),
    )
}

// Draws the "per driver" card: one row for each driver, with a subtitle and a revenue amount.
// Rows without a driver are shown as unassigned and cannot be opened.
@Composable
private fun PerAutistaCard(
    byDriver: List<StatsDriverRow>,
    onOpenDriver: (driverId: String, name: String) -> Unit,
) = LabeledCard("Per autista") {
    // One list row for each entry, in the order given.
    byDriver.forEach { d ->
        item {
            // Copied into locals so the null checks below narrow them for the click lambda.
            val driverId = d.driverId
            val name = d.name
            // A row can be opened only when both id and name are present; otherwise onClick is
            // null.
            val tapTarget =
                if (driverId != null && name != null) {
                    // Remembered on callback, id and name so the row keeps the same click lambda
                    // across recompositions.
                    remember(onOpenDriver, driverId, name) { { onOpenDriver(driverId, name) } }
                } else {
                    null
                }
            // Name present gives an avatar; no name gives a red crossed-person icon with the title
            // "Non assegnate" in the danger colour.
            NccListRow(
                leading =
                    d.name?.let(NccLeading::Avatar)
                        ?: NccLeading.Circle(Icons.Filled.PersonOff, BkColor.danger),
                title = d.name ?: "Non assegnate",
                titleColor = if (d.name == null) BkColor.danger else null,
                onClick = tapTarget,
                accessory = {
                    NccText(
                        driverSubtitle(d.rides, d.pending),
                        maxLines = 2,
                        style =
                            nccFont(
                                NccFont.Style.Meta,
                                if (d.pending > 0.0) NccColor.amberText else BkColor.muted,
                            ),
                    )
                },
                trailing = { AmountText(d.revenue) },
            )
        }
    }
}

/**
 * Shows the average rating as five stars plus a number, the review count, and a "Vedi tutte" pill;
 * a tap anywhere opens the reviews.
 */
@Composable
private fun ReviewsCard(reviews: StatsReviews, onOpen: () -> Unit) {
    // The layout class sets the padding, the star size and spacing, and the pill size.
    val nlc = nccLayout()
    // La card intera è tappabile come un bottone.
    NccCard(
        modifier = Modifier.clickable(role = Role.Button, onClick = onOpen).testTag("dashboard-reviews-card"),
        padding = NccDims.cardPadding(nlc),
    ) {
        // Label above the rating row.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NccCardLabel("Recensioni")
            // Rating block on the left, pill on the right.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight lets the rating block take the width the pill does not use.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Stelle riempite in proporzione al voto medio + numero grande.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(nlc.pick(3.dp, 5.dp, 6.dp)),
                    ) {
                        // Each of the five stars is chosen separately by starKind from the same
                        // rating.
                        for (i in 0 until 5) {
                            // No content description is given, since the number next to the stars
                            // shows the rating.
                            Icon(
                                starIcon(starKind(i, reviews.rating)),
                                null,
                                modifier = Modifier.size(nlc.pick(22.dp, 24.dp, 26.dp)),
                                tint = BkColor.amber,
                            )
                        }
                        // One decimal with the Italian locale, so 4.8 shows with a decimal comma.
                        NccText(
                            "%.1f".format(Locale.ITALY, reviews.rating),
                            style = nccFont(NccFont.Style.AmountL, BkColor.ink),
                            modifier = Modifier.padding(start = 6.dp),
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                    // Count text comes from reviewCountLabel.
                    NccText(reviewCountLabel(reviews.count), style = nccFont(NccFont.Style.Caption, BkColor.muted))
                }
                // Keeps at least 8 dp between the rating block and the pill.
                Spacer(Modifier.widthIn(min = 8.dp))
                // Bottone visivo (la card è già cliccabile): pillola outlined con bordo azure a 0.7.
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .height(NccSize.smallButton(nlc))
                        .border(1.dp, BkColor.azure.copy(alpha = 0.7f), androidx.compose.foundation.shape.CircleShape)
                        .padding(horizontal = nlc.pick(16.dp, 20.dp, 24.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The pill text has no click handler of its own; taps reach the card's
                    // clickable.
                    NccText(
                        "Vedi tutte",
                        style = nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc), FontWeight.SemiBold, BkColor.azure),
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Maps each star kind to its Material icon; the half star uses the auto-mirrored variant.
 */
private fun starIcon(kind: StarKind): ImageVector = when (kind) {
    // Full star: filled icon.
    StarKind.Full -> Icons.Filled.Star
    // Half star: auto-mirrored half icon.
    StarKind.Half -> Icons.AutoMirrored.Filled.StarHalf
    // Empty star: border-only icon.
    StarKind.Empty -> Icons.Filled.StarBorder
}
