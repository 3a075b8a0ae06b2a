/*
 * Holds one planning entry as an immutable record that kotlinx.serialization can encode and
 * decode, with only the behavior a data class generates.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Only id, source, title, startSlot and durationSlots lack defaults, so decoding fails when any is
 * absent; other fields fall back to null, zero or false.
 */
@Serializable
data class PlanningItem(
    val id: String,
    val source: String,
    val vehicleId: String? = null,
    val refCode: String? = null,
    val title: String,
    val guestName: String? = null,
    val slotTime: String? = null,
    val startSlot: Int,
    val durationSlots: Int,
    val isExternal: Boolean = false,
    val conflict: Boolean = false,
    val pax: Int = 0,
    val childSeat: Boolean = false,
    val agency: String? = null,
    val flightNumber: String? = null,
    val row: Int = 0,
    val locked: Boolean = false
)
