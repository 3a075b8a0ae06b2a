package it.selvitro.ncc.data

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/** ISO-8601 text in epoch millis: offset, instant or date only (midnight in Rome); null if it doesn't parse. */
fun parseIsoToEpochMillis(text: String): Long? {
    val s = text.trim()
    return runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        .recoverCatching { Instant.parse(s).toEpochMilli() }
        .recoverCatching { LocalDate.parse(s).atStartOfDay(ZoneId.of("Europe/Rome")).toInstant().toEpochMilli() }
        .getOrNull()
}
