package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

// DTO del riassunto consuntivo del driver in un mese: GET
// /api/driver-app/drivers/{id}/consuntivo?month=...
@Serializable
data class DriverConsuntivo(
    val driverId: String,
    val driverName: String,
    val driverPhone: String? = null,
    val month: String,
    val monthLabel: String,
    val workedDays: Int,
    val totalServices: Int,
    val byOrigin: DriverConsuntivoByOrigin,
    val totals: DriverConsuntivoTotals,
    // Di default vuoto.
    val days: List<DriverConsuntivoDay> = emptyList(),
)
