package it.selvitro.ncc.ui

import it.selvitro.ncc.data.StatsBySource
import it.selvitro.ncc.data.StatsDailyPoint
import it.selvitro.ncc.data.StatsData
import it.selvitro.ncc.data.StatsDriverRow
import it.selvitro.ncc.data.StatsReviews
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Sample figures shown in place of real statistics.
 */
private val STATS_PLACEHOLDER = StatsData(
    total = 1240.0,
    rides = 12,
    pending = 103.0,
    paid = 332.0,
    bySource = StatsBySource(income = 980.0, cash = 180.0, convention = 80.0),
    byDriver = listOf(
        StatsDriverRow(fullName = "Nome Cognome", rides = 7, total = 720.0, pending = 120.0),
        StatsDriverRow(fullName = "Nome Cognome", rides = 5, total = 520.0, pending = 0.0),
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
    reviews = StatsReviews(average = 4.8, count = 23, siteUrl = "https://site.example"),
)

private val CHART_WEEKDAY_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEE", Locale.ITALIAN)

fun parseStatsPeriod(raw: String): StatsPeriod =
    StatsPeriod.entries.firstOrNull { it.query == raw } ?: StatsPeriod.Week

fun chartDayNumber(day: String): Int =
    runCatching { LocalDate.parse(day).dayOfMonth }.getOrDefault(0)

fun chartWeekdayLabel(day: String): String =
    runCatching {
        LocalDate.parse(day).format(CHART_WEEKDAY_FORMAT).replaceFirstChar { it.uppercase() }
    }.getOrElse { day }

fun dashboardChartData(daily: List<StatsDailyPoint>, period: StatsPeriod): DashboardChartData =
    DashboardChartData(
        amounts = daily.map { it.amount },
        labels = daily.map { point ->
            when (period) {
                StatsPeriod.Week -> chartWeekdayLabel(point.day)
                StatsPeriod.Month -> chartDayNumber(point.day).toString()
            }
        },
    )

fun driverSubtitle(rides: Int, pending: Double): String {
    val corse = if (rides == 1) "1 corsa" else "$rides corse"
    // The pending suffix is shown only for a strictly positive amount, so zero and negative values
    // show the ride count alone.
    return if (pending > 0) "$corse · ${currency(pending)} da incassare" else corse
}

// Star at position index is full or half depending on how close the rating gets to it.
fun starKind(index: Int, rating: Double): StarKind {
    // Star index is 0-based, so index 0 is judged against a rating of 1.0 and index 4 against 5.0.
    val value = (index + 1).toDouble()
    return when {
        // Ratings within a quarter below the star's value round up to full, so 4.8 gives a full
        // fifth star, and 4.7 gives a half.
        rating >= value - 0.25 -> StarKind.Full
        rating >= value - 0.75 -> StarKind.Half
        else -> StarKind.Empty
    }
}

fun reviewCountLabel(count: Int): String =
    if (count == 1) "1 recensione sul sito" else "$count recensioni sul sito"
