package it.selvitro.core.model

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Decides which single live pill a ride's `liveTracking` drives.
 *
 * Priority (highest wins):
 *  1. `no_show`                        → [RideLivePill.NoShow]
 *  2. `done`                           → [RideLivePill.Completed]
 *  3. stale during an active phase     → [RideLivePill.Stale]
 *  4. overdue                          → [RideLivePill.Overdue]
 *  5. derived lateness                 → [RideLivePill.Late]
 *  6. latest reported live leg         → onboard / onTheWay / onLocation / completed
 *  7. nothing useful                   → null
 */
object RideLivePills {
    /** The legs a driver walks — the only phases stale/active concern. */
    private val ACTIVE = setOf("departure", "on_location", "onboard", "dropoff")

    /** Europe/Rome, 24h, for the on-location "since" time. */
    private val HHMM: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Rome"))

    /**
     * Returns at most one pill, checking rules in priority order; a null snapshot yields null.
     */
    fun pill(live: RideLive?): RideLivePill? {
        // A null snapshot has no signal, so no pill is shown.
        live ?: return null
        // 1. No-show — terminal and most severe.
        if (live.phase == "no_show") return RideLivePill.NoShow
        // 2. Done — terminal.
        if (live.phase == "done") return RideLivePill.Completed
        // 3. Stale — the driver stopped reporting mid-leg.
        if (live.stale == true && live.phase in ACTIVE) {
            // Cannot throw here, since phase was just found in ACTIVE and so is non-null.
            return RideLivePill.Stale(checkNotNull(live.phase))
        }
        // 4. Overdue — only when a phase is known.
        live.phase?.takeIf { live.overdue }?.let { return RideLivePill.Overdue(it) }
        // 5. Late — derived lateness (zero/negative is not actionable).
        live.lateMinutes?.takeIf { it > 0 }?.let { return RideLivePill.Late(it) }
        // 6. Live progress — the latest reported live leg drives the status,
        //    not the highest phase seen. dropoff = arrived → completed.
        when (live.done.lastOrNull()?.phase) {
            "onboard" -> return RideLivePill.Onboard
            "on_location" -> return RideLivePill.OnLocation(romeTime(live.done.lastOrNull()?.at))
            "departure" -> return RideLivePill.OnTheWay
            "dropoff" -> return RideLivePill.Completed
            else -> {}
        }
        // Normal / no live data / nothing reported yet → no pill.
        return null
    }

    /**
     * True when the ride is not stale and either has reports in an active
     * phase or is overdue.
     */
    fun isActive(live: RideLive?): Boolean =
        live != null && live.stale != true && (live.phase in ACTIVE && live.done.isNotEmpty() || live.overdue)

    /**
     * Parse an ISO-8601 timestamp: first as an OffsetDateTime (accepts a
     * `+HH:MM` offset), then as a plain Instant. Returns null on anything
     * unparseable.
     */
    fun parseInstant(iso: String?): Instant? {
        // A null timestamp yields null rather than an exception.
        iso ?: return null
        // An offset form like 2024-05-01T10:00+02:00 is tried first; if it fails, Instant.parse
        // gets a second try, and if both fail the result is null.
        return runCatching { OffsetDateTime.parse(iso).toInstant() }
            .recoverCatching { Instant.parse(iso) }
            .getOrNull()
    }

    /** "HH:mm" in Europe/Rome for an ISO `at`, or null if absent/unparseable. */
    fun romeTime(iso: String?): String? {
        // Absent or unparseable at leaves OnLocation with a null since.
        val instant = parseInstant(iso) ?: return null
        // The formatter carries the Europe/Rome zone, so an Instant at 08:30Z prints as 10:30
        // during summer time.
        return HHMM.format(instant)
    }
}
