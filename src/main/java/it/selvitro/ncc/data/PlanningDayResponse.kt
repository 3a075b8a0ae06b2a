package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/** One day of planning data: its slot size, lanes, items and the number of unassigned items. */
@Serializable
data class PlanningDayResponse(
    val date: String,
    val slotMinutes: Int,
    val lanes: List<PlanningLane>,
    val items: List<PlanningItem>,
    val unassignedCount: Int,
)
