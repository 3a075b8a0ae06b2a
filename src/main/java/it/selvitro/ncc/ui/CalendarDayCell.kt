/*
 * Carries one calendar grid day: its id, date, day number and current-month flag.
 */
package it.selvitro.ncc.ui

import java.time.LocalDate

data class CalendarDayCell(
    val id: String,
    val date: LocalDate,
    val dayNumber: Int,
    val isCurrentMonth: Boolean
)
