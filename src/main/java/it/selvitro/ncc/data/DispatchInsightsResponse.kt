package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Server-aggregated dispatch statistics.
 */
@Serializable
data class DispatchInsightsResponse(
    val recentClosed: List<ClosedGaraCard>,
    val mostAwarded: List<RouteStatRow>,
    val mostRequested: List<RouteStatRow>,
    val fewestOffers: List<RouteStatRow>,
)
