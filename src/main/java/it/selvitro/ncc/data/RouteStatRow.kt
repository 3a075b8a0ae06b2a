/*
 * Holds one serializable statistics row per route, with averages left null when absent.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/** Per-route statistics row. */
@Serializable
data class RouteStatRow(
    val route: String,
    val fromName: String,
    val toName: String,
    val count: Int,
    val avgAwardedTotal: Double? = null,
    val avgOffers: Double? = null,
) {
    /**
     * Derived from route on each read, so rows with equal routes share one id.
     */
    val id: String get() = route
}
