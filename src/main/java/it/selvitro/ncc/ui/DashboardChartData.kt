/*
 * Holds the dashboard chart's amounts and labels as two separate lists.
 */
package it.selvitro.ncc.ui

data class DashboardChartData(val amounts: List<Double>, val labels: List<String>)
