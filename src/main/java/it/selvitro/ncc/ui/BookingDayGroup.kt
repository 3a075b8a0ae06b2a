/*
 * Bundles an id and a title with the list of service cards shown together under them.
 */
package it.selvitro.ncc.ui

import it.selvitro.core.model.ServiceCard

data class BookingDayGroup(
    val id: String,
    val title: String,
    val bookings: List<ServiceCard>,
)
