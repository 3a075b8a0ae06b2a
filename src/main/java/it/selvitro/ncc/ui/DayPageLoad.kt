/*
 * Binds a date to a loader, giving a no-argument suspend call that passes true.
 */
package it.selvitro.ncc.ui

import java.time.LocalDate

private class DayPageLoad(
    private val loader: suspend (LocalDate, Boolean) -> Unit,
    private val date: LocalDate,
) : suspend () -> Unit {
    override suspend fun invoke() {
        loader(date, true)
    }
}
