package it.selvitro.ncc.ui

import it.selvitro.core.model.BookingStatus
import it.selvitro.core.model.ServiceCard
import it.selvitro.core.model.ServiceId

// Second placeholder list, kept out of the build: it is built on ServiceId/BookingStatus, which
// the data model (core/model/ServiceCard.kt) does not have; ServicesTodayScreen.kt builds the other.

/**
 * Built once at file level, so every recomposition reuses the same two cards, each with its own
 * id.
 */
private val PLACEHOLDER = listOf(
    ServiceCard(ServiceId("ph1"), "--:--", "--:--", "…", "…", BookingStatus.Booked),
    ServiceCard(ServiceId("ph2"), "--:--", "--:--", "…", "…", BookingStatus.Booked)
)
