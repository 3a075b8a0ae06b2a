package it.selvitro.ncc.design

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Date conversion between the ISO `yyyy-MM-dd` wire format and the
 * Italian display format, in the Europe/Rome zone.
 */
object NccDates {
    val zone: ZoneId = ZoneId.of("Europe/Rome")
    val locale: Locale = Locale.ITALY

    private val wire: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    private val display: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ITALIAN)

    fun parse(value: String?): LocalDate? {
        // A null, empty or whitespace-only value yields null before any parsing is tried.
        val clean = value?.takeIf { it.isNotBlank() } ?: return null
        // Malformed input such as "2024-13-40" gives null rather than an exception, so callers
        // need only a null check.
        return runCatching { LocalDate.parse(clean, wire) }.getOrNull()
    }

    /**
     * Reformats a wire date for display, for example "2024-03-05" to "5 mar 2024".
     */
    fun display(value: String?): String? =
        parse(value)?.format(display)

    fun wire(date: LocalDate): String =
        date.format(wire)
}
