/*
 * Plain data holder with value equality and copy() for one row's guest, time, route, supplier,
 * passenger, luggage, flight, train, vehicle, driver and balance values.
 */
package it.selvitro.core.design

/**
 * Only pax, vehicleType and isBalanceCollected are non-null; route, supplier, train number and the
 * status and delay fields default to null, so callers may omit them.
 */
data class BkServiceRowData(
    val guestName: String?,
    val slotTime: String?,
    val fromLabel: String?,
    val toLabel: String?,
    val routeLabel: String? = null,
    val supplier: String? = null,
    val pax: Int,
    val luggage: String?,
    val flightNumber: String?,
    val flightStatus: String? = null,
    val flightDelayMinutes: Int? = null,
    val trainNumber: String? = null,
    val trainStatus: String? = null,
    val trainDelayMinutes: Int? = null,
    val vehicleType: String,
    val assignedDriverName: String?,
    val isBalanceCollected: Boolean,
    val balanceAmount: Double?,
)
