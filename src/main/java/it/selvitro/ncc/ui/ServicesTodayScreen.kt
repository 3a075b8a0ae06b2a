package it.selvitro.ncc.ui

import it.selvitro.core.model.ServiceCard
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** How long after its start a service still counts as upcoming. */
private const val GRACE_MS = 300_000L

/** The Europe/Rome zone service days are decided in. */
val NCC_ROME_ZONE: ZoneId = ZoneId.of("Europe/Rome")

private val ISO_DAY_FORMAT: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
/**
 * Locale.ITALIAN fixes day and month names to Italian whatever the device language.
 */
private val HEADER_DATE_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN)
private val CHIP_DATE_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEE d MMM", Locale.ITALIAN)

/** ISO date key (yyyy-MM-dd) for a day. */
internal fun dayKey(date: LocalDate): String = date.format(ISO_DAY_FORMAT)

/** Cache days to evict after the window slides: everything cached but not in the new window. */
internal fun staleDayKeys(cached: Set<String>, selected: LocalDate): Set<String> =
    cached - windowDates(selected).map(::dayKey).toSet()

/** The three days the pager spans: the selected day in the middle, yesterday/tomorrow on
 *  either side. */
internal fun windowDates(selected: LocalDate): List<LocalDate> =
    listOf(selected.minusDays(1), selected, selected.plusDays(1))

/** Day the calendar sits on after the user swipes [pageIndex]: the page offset is the
 *  delta from the centred day. */
internal fun shiftWindow(selected: LocalDate, pageIndex: Int): LocalDate =
    selected.plusDays((pageIndex - 1).toLong())

/** Services in timeline order — by scheduled start, services without one last. */
internal fun timelineOrder(services: List<ServiceCard>): List<ServiceCard> =
    services.sortedWith(
        compareBy<ServiceCard, Long> { it.scheduledStart ?: Long.MAX_VALUE },
    )

/** The supplier shown for a service: its agency label. */
internal fun supplierLabel(service: ServiceCard): String =
    service.agencyLabel

/** A service is past only once its start time is more than the grace window ago. A missing
 *  scheduled time is never past. */
internal fun isPast(service: ServiceCard, nowMs: Long): Boolean {
    val start = service.scheduledStart ?: return false
    // The comparison is strict. With a 10:00 start, the service is not past at 10:04 or at exactly
    // 10:05, and is past from just after 10:05.
    return start < nowMs - GRACE_MS
}

/**
 * The upcoming service: the first scheduled one, by start time, that started no earlier than
 * the grace window ago. null when there is none.
 */
internal fun nextUpcoming(services: List<ServiceCard>, nowMs: Long): ServiceCard? {
    // GRACE_MS is 300,000 ms, which is five minutes, so a service stays upcoming until five
    // minutes after its start.
    val cutoff = nowMs - GRACE_MS
    // Unscheduled services map to Long.MIN_VALUE, so they never pass the cutoff and this returns
    // only a service with a start time. nextGlobalUpcoming differs on exactly this point.
    return timelineOrder(services).firstOrNull { (it.scheduledStart ?: Long.MIN_VALUE) >= cutoff }
}

/**
 * The next upcoming service among [services]: the earliest start no earlier than the grace
 * window ago; a service without a scheduled start counts as upcoming and comes last.
 */
internal fun nextGlobalUpcoming(services: List<ServiceCard>, nowMs: Long): ServiceCard? {
    val cutoff = nowMs - GRACE_MS
    // Unscheduled services map to Long.MAX_VALUE, so they always pass the cutoff. timelineOrder
    // has already put them last, so one is returned only when no scheduled service qualifies.
    return timelineOrder(services).firstOrNull { (it.scheduledStart ?: Long.MAX_VALUE) >= cutoff }
}

/** The hero's countdown label for the whole minutes left until the start; null without a
 *  scheduled start. */
internal fun heroCountdown(service: ServiceCard, nowMs: Long): String? {
    // Long division truncates toward zero. For example, 90 s before the start gives 1, 30 s after
    // gives 0, and 90 s after gives -1.
    val diffMin = ((service.scheduledStart ?: return null) - nowMs) / 60_000L
    return countdownLabel(diffMin.toInt())
}

/** The Oggi date-nav label: `"Oggi · domenica 17 maggio"` for today, a capitalised
 *  `"Venerdì 15 maggio"` otherwise. */
internal fun headerDateLabel(selected: LocalDate, today: LocalDate): String {
    val date = selected.format(HEADER_DATE_FORMAT)
    return if (selected == today) "Oggi · $date" else capitalizeFirst(date)
}

/**
 * The service-card day chip: null for a service today (no badge) or an unparsable date,
 * `"Domani"` for tomorrow, otherwise the date label.
 */
internal fun dayChipLabel(serviceDate: String?, today: LocalDate): String? {
    // A null or unparsable date both give null, so the card shows no chip rather than failing.
    val date = serviceDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return null
    return when (date) {
        today -> null
        today.plusDays(1) -> "Domani"
        else -> capitalizeEachWord(date.format(CHIP_DATE_FORMAT))
    }
}

/**
 * The hero's single metadata line: `"4 passeggeri · 3 bagagli · BA520"` — the passenger
 * count is always present, luggage and the flight number only when known.
 */
internal fun heroMetaLine(service: ServiceCard): String {
    val parts = buildList {
        add("${service.pax} passeggeri")
        // An empty luggage or flight string is dropped just like null, so no empty segment appears
        // between separators.
        service.luggage?.takeIf { it.isNotEmpty() }?.let(::add)
        service.flightNumber?.takeIf { it.isNotEmpty() }?.let(::add)
    }
    return parts.joinToString(" · ")
}

/** The hero's route: `"Fiumicino → Ostia · Antica via del Mare"` — the service's route
 *  label when present, otherwise a composed `"from → to"`. */
internal fun heroRoute(service: ServiceCard): String =
    service.routeLabel?.takeIf { it.isNotEmpty() }
        ?: "${service.fromLabel ?: "—"} → ${service.toLabel ?: "—"}"

/**
 * Locale.ROOT keeps the uppercase mapping independent of the device locale.
 */
internal fun capitalizeFirst(text: String): String =
    text.replaceFirstChar { it.uppercase(Locale.ROOT) }

/**
 * This splits on single spaces only, so "ven 15 mag" becomes "Ven 15 Mag".
 */
internal fun capitalizeEachWord(text: String): String =
    text.split(" ").joinToString(" ") { word ->
        word.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

/**
 * Two stable skeleton cards mirroring the live card layout. IDs are placeholder strings,
 * never a real UUID, so they cannot collide with the live rows.
 */
private val PLACEHOLDER: List<ServiceCard> = run {
    val left = 20.0
    listOf(
        // Pending payment.
        ServiceCard(
            "skeleton-1", "BK-0000", "2026-01-01", "09:30",
            "Aeroporto di Napoli", "Sorrento", "Napoli → Sorrento",
            "Napoli Aeroporto", "Sorrento", 2, "3 valigie",
            serialNumber = "BA2610",
            passengerName = "Nome Cognome",
            vehicleType = "minivan", totalFare = 120.0, driverPayout = left,
            reimbursement = 100.0, paymentStatus = "pending",
            assignmentStatus = "confirmed",
            inZoneForUnlock = false, source = "bk",
        ),
        // Paid.
        ServiceCard(
            "skeleton-2", "BK-0000", "2026-01-01", "12:15",
            "Positano", "Napoli Centro", "Positano → Napoli",
            "Positano", "Napoli Centro", 4, "2 valigie",
            vehicleType = "minivan", totalFare = 150.0, driverPayout = left,
            reimbursement = 130.0, paymentStatus = "paid",
            assignmentStatus = "confirmed",
            driverId = "d", driverName = "Nome Cognome",
            passengerName = "Nome Cognome", inZoneForUnlock = false, source = "bk",
        ),
    )
}
