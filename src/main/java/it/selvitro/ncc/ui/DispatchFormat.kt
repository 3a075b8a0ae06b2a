package it.selvitro.ncc.ui

import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formati delle richieste di dispatch: importi, veicolo, orario di ritiro e countdown. Senza
 * dipendenze dal design: lo usa anche ncc/data (DispatchPackage.netRangeLabel).
 */
object DispatchFormat {
    private val ROME: ZoneId = ZoneId.of("Europe/Rome")
    private val DAY_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM · HH:mm", Locale.ITALIAN)
    private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ITALIAN)

    /** "40 €", "40,50 €", "12.000 €". */
    fun currency(value: Double): String = NumberFormat.getCurrencyInstance(Locale.ITALY).apply {
        val whole = value % 1.0 == 0.0
        maximumFractionDigits = if (whole) 0 else 2
        minimumFractionDigits = if (whole) 0 else 2
    }.format(value)

    /** Importo dentro una frase ("tra 50 € e 200 €"). */
    fun euroInline(value: Double): String = currency(value)

    fun vehicleLabel(type: String): String = when (type) {
        "sedan" -> "Berlina"; "minivan" -> "Minivan"; "van" -> "Van"; "minibus" -> "Minibus"; "bus" -> "Bus"
        else -> type.replaceFirstChar { it.titlecase(Locale.ITALIAN) }
    }

    /** "Oggi · 14:30", "Domani · 09:00", altrimenti "lun 3 mar · 14:30" (ora di Roma); "—" senza orario. */
    fun pickupLabel(millis: Long?, today: LocalDate = LocalDate.now(ROME)): String {
        if (millis == null) return "—"
        val at = Instant.ofEpochMilli(millis).atZone(ROME)
        return when (at.toLocalDate()) {
            today -> "Oggi · ${TIME.format(at)}"
            today.plusDays(1) -> "Domani · ${TIME.format(at)}"
            else -> DAY_TIME.format(at)
        }
    }

    /** Tempo residuo: "mm:ss", oppure "h:mm:ss" da un'ora in su. */
    fun countdown(ms: Long): String {
        val s = maxOf(ms, 0L) / 1000
        return if (s >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60)
    }
}
