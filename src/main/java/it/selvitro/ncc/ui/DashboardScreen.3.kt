/*
 * Holds one file-private StatsData whose counts and amounts are all zero and whose lists and map
 * are empty.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.StatsBySource
import it.selvitro.ncc.data.StatsData
import it.selvitro.ncc.data.StatsReviews

/**
 * StatsBySource and StatsReviews are built with their default constructor arguments.
 */
private val STATS_PLACEHOLDER = StatsData(
    ridesCount = 0, revenue = 0.0, ivaAmount = 0.0, unpaidCount = 0, unpaidAmount = 0.0,
    onlineRevenue = 0.0, bySource = StatsBySource(), byDriver = emptyList(),
    daily = emptyList(), reviews = StatsReviews(), statusCount = emptyMap(),
)
