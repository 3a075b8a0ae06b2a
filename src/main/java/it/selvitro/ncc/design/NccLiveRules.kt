package it.selvitro.ncc.design

import it.selvitro.core.design.BkChipTone
import it.selvitro.core.model.RideLive
import it.selvitro.core.model.RideLiveDone
import it.selvitro.core.model.RideLivePill
import it.selvitro.core.model.RideLivePills
import it.selvitro.core.model.RideLiveStep
import it.selvitro.core.model.ServiceCard
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Regole del tracking live: pill di stato, timeline a 4 fasi e decisione sul polling.
 */
object NccLiveRules {

    /** Intervallo di polling, in millisecondi. */
    const val REFRESH_MS: Long = 30_000L

    /** Etichetta della fase; una fase sconosciuta resta invariata. */
    fun phaseName(phase: String): String =
        when (phase) {
            "onboard" -> "A bordo"
            "departure" -> "In viaggio"
            "on_location" -> "Sul posto"
            "dropoff" -> "Cliente sceso"
            else -> phase
        }

    /**
     * Pill di stato derivata da [RideLivePills.pill]; null se non c'è alcuna pill.
     */
    fun pill(live: RideLive?): NccPillSpec? {
        // The when is exhaustive over RideLivePill, so adding a pill kind forces a new branch
        // here.
        val pill = RideLivePills.pill(live) ?: return null
        return when (pill) {
            RideLivePill.OnTheWay ->
                NccPillSpec("In viaggio", BkChipTone.Azure, NccPillIcon.Car)
            is RideLivePill.OnLocation ->
                NccPillSpec(
                    pill.since?.let { "Sul posto $it" } ?: "Sul posto",
                    BkChipTone.Azure, NccPillIcon.Pin,
                )
            RideLivePill.Onboard ->
                NccPillSpec("A bordo", BkChipTone.Azure, NccPillIcon.Onboard)
            RideLivePill.Completed ->
                NccPillSpec("Completata", BkChipTone.Neutral, NccPillIcon.Check)
            RideLivePill.NoShow ->
                NccPillSpec("Non presentato", BkChipTone.Danger, NccPillIcon.PersonX)
            is RideLivePill.Late ->
                NccPillSpec("In ritardo ~${pill.minutes} min", BkChipTone.Amber, NccPillIcon.Clock)
            is RideLivePill.Overdue ->
                NccPillSpec("⚠️ ${phaseName(pill.phase)} non confermato", BkChipTone.Danger, null)
            is RideLivePill.Stale ->
                NccPillSpec("${phaseName(pill.phase)} non confermato", BkChipTone.Neutral, null)
        }
    }

    /** True per ritardo, fase non confermata entro la scadenza o cliente non presentato. */
    fun warns(live: RideLive?): Boolean {
        val pill = RideLivePills.pill(live)
        // Stale is deliberately not a warning; only Late, Overdue and NoShow raise one.
        return pill is RideLivePill.Late || pill is RideLivePill.Overdue || pill == RideLivePill.NoShow
    }

    /**
     * Pill in lista: nessuna per le prenotazioni annullate o rimborsate.
     */
    fun rowPill(service: ServiceCard): NccPillSpec? =
        rowPill(service.status, service.live)

    /**
     * The status check runs before any live data is read, so a cancelled ride hides its pill even
     * while tracking still reports a phase.
     */
    fun rowPill(status: String, live: RideLive?): NccPillSpec? =
        if (status == "cancelled" || status == "refunded") null
        else pill(live)

    /** Timeline a 4 fasi, con stato e orario di ciascuna. */
    fun track(live: RideLive, now: Instant): List<TrackRow> {
        val steps = live.steps.orEmpty()
        val phaseIndex = PHASES.indexOf(live.phase)
        return PHASES.mapIndexed { i, phase ->
            val step = steps.find { it.phase == phase }
            val done = live.done.find { it.phase == phase }
            // A phase counts as done if either the step flags it or live.done has an entry; the
            // step's doneAt wins over done.at for the time shown.
            if (step?.done == true || done != null) {
                // listOfNotNull drops a missing time, so the value is just "✓" instead of "✓
                // null".
                TrackRow(phaseName(phase), listOfNotNull("✓", RideLivePills.romeTime(step?.doneAt ?: done?.at)).joinToString(" "), TrackRow.State.Done)
            } else {
                // The live due time applies only to the current phase; other phases fall back to
                // their own step times.
                val due = if (phase == live.phase) RideLivePills.parseInstant(live.dueAt) else null
                if (due != null) {
                    // Due exactly at now already counts as overdue: only a deadline strictly after
                    // now keeps the phase current.
                    val state = if (!due.isAfter(now)) TrackRow.State.Overdue else TrackRow.State.Current
                    TrackRow(phaseName(phase), "entro ${RideLivePills.romeTime(live.dueAt) ?: ""}", state)
                } else {
                    // Dropoff shows its expected time prefixed with "~" as an estimate; other
                    // phases show their due time, or "—" when none parses.
                    val point = if (phase == "dropoff") step?.expectedAt else step?.dueAt
                    val time = RideLivePills.romeTime(point)?.let { (if (phase == "dropoff") "~" else "") + it } ?: "—"
                    // Una fase corrente ferma (stale) viene mostrata come superata.
                    val state = when {
                        // A stale current phase with no due time shows as passed rather than
                        // current, so it is not highlighted as still in progress.
                        phase == live.phase && live.stale == true -> TrackRow.State.Passed
                        phase == live.phase -> TrackRow.State.Current
                        // When live.phase is not one of the four phases, indexOf gives -1 and no
                        // step counts as passed; unconfirmed steps then stay future.
                        phaseIndex >= 0 && i < phaseIndex -> TrackRow.State.Passed
                        else -> TrackRow.State.Future
                    }
                    TrackRow(phaseName(phase), time, state)
                }
            }
        }
    }

    /** Il polling gira solo se almeno una prenotazione di OGGI è in corsa. */
    fun shouldRefresh(services: List<ServiceCard>, today: String): Boolean =
        services.any { it.date == today && RideLivePills.isActive(it.live) }

    /** Refresh del dettaglio: solo per oggi, finché la corsa non è chiusa, annullata o ferma. */
    fun shouldRefreshDetail(service: ServiceCard, today: String): Boolean {
        if (service.date != today) return false
        // A booking closed by status stops refreshing even if live data still reports an active
        // phase.
        if (service.status in setOf("cancelled", "refunded", "no_show")) return false
        if (service.live?.stale == true) return false
        val phase = service.live?.phase
        // A null live or null phase still refreshes, so a ride of today without tracking data
        // keeps polling the detail.
        if (phase == "done" || phase == "no_show") return false
        return true
    }

    /** `YYYY-MM-DD` del giorno in Europe/Rome. */
    fun romeToday(): String =
        LocalDate.now(ZoneId.of("Europe/Rome")).toString()

    data class TrackRow(val label: String, val value: String, val state: State) {
        enum class State { Done, Current, Overdue, Passed, Future }
    }

    /**
     * Order defines the timeline order and which steps count as passed before the current phase.
     */
    private val PHASES = listOf("departure", "on_location", "onboard", "dropoff")
}
