/*
 * Carries starting values for adding a service: nullable supplier, vehicle and driver ids, one leg
 * draft, passenger count and guest details.
 */
package it.selvitro.ncc.ui

data class AddServicePrefill(
    val source: AddServiceSource,
    val supplierId: String?,
    val leg: LegDraft,
    val pax: Int,
    val vehicleId: String?,
    val driverId: String?,
    val notes: String,
    val guestName: String,
    val guestPhone: String,
    val guestEmail: String,
    val luggage: String,
    val childSeat: Boolean
)
