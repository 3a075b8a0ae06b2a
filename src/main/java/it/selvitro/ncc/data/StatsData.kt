/*
 * Serializable stats snapshot with totals, per-source and daily breakdowns.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Defaults let byDriver and reviews be absent when decoding.
 */
@Serializable
data class StatsData(
    val revenue: Double,
    val ridesCount: Int,
    val avgRide: Double,
    val pendingBalance: Double,
    val bySource: StatsBySource,
    val byDriver: List<StatsDriverRow>? = null,
    val daily: List<StatsDailyPoint>,
    val reviews: StatsReviews? = null,
)
