/*
 * Serializable record of one day's driver services and totals, identified by its date string.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Services default to empty when absent; id mirrors date, so equal dates give equal ids.
 */
@Serializable
data class DriverConsuntivoDay(
    val date: String,
    val label: String,
    val services: List<DriverConsuntivoService> = emptyList(),
    val totals: DriverConsuntivoDayTotals
) { val id: String get() = date }
