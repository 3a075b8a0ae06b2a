package it.selvitro.ncc.ui

import it.selvitro.ncc.data.PlanningDayResponse
import it.selvitro.ncc.data.PlanningItem
import it.selvitro.ncc.data.PlanningLane
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

const val PLANNING_VEHICLE_LOCKED_MESSAGE = "Vettura vinta in gara: è quella promessa al cliente, non si sposta."

private val PLANNING_DAY_TITLE: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN)
private val NOW_LABEL_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

private const val TOTAL_SLOTS = 48 // 48 slot da 30 minuti coprono la giornata

/** Titolo del giorno (es. «Lunedì 3 marzo»), con l'iniziale maiuscola. */
fun planningDayTitle(date: LocalDate): String = capitalizeFirst(date.format(PLANNING_DAY_TITLE))

fun planningServicesCount(count: Int): String = if (count == 1) "1 servizio" else "$count servizi"

fun planningUnassignedLabel(count: Int): String = "$count da assegnare"

/** Quante righe ha ciascuna corsia (veicolo o "unassigned"), almeno una. */
fun planningRowsPerLane(items: List<PlanningItem>): Map<String, Int> {
    val rows = HashMap<String, Int>()
    for (item in items) {
        // Items with no vehicle share the "unassigned" key, so they all fall in one lane.
        val key = item.vehicleId ?: "unassigned"
        // A lane counts at least one row, and row is zero-based. Items on rows 0 and 2 give 3
        // rows.
        rows[key] = maxOf(rows[key] ?: 1, item.row + 1)
    }
    return rows
}

/**
 * Corsie in ordine: "Non assegnata" in cima se qualche servizio non ha veicolo, poi le corsie
 * del giorno nell'ordine ricevuto.
 */
fun planningOrderedLanes(day: PlanningDayResponse): List<PlanningLane> {
    val hasUnassigned = day.items.any { it.vehicleId == null }
    // The null-id lane goes first only when some item lacks a vehicle.
    return if (hasUnassigned) listOf(PlanningLane(null, "Non assegnata")) + day.lanes else day.lanes
}

/** Ora di fine (HH:mm), calcolata da slot di inizio e durata (slot da 30 minuti). */
fun planningEndTime(item: PlanningItem): String {
    val end = item.startSlot + item.durationSlots
    // The modulo wraps blocks that run past midnight: startSlot 46 plus durationSlots 4 gives slot
    // 50, shown as 01:00.
    val hours = (end / 2) % 24
    val minutes = (end % 2) * 30
    return "%02d:%02d".format(hours, minutes)
}

/** Orario del blocco: inizio–fine dai 3 slot in su, altrimenti solo l'inizio. */
fun planningBlockTime(item: PlanningItem): String =
    when {
        // A missing slotTime shows as "—" and still gets the computed end.
        item.durationSlots >= 3 -> "${item.slotTime ?: "—"}–${planningEndTime(item)}"
        else -> item.slotTime ?: "—"
    }

/** La fonte del servizio: «SelviTro» per i servizi interni, altrimenti l'agenzia o «Servizio tuo». */
fun planningSourceLabel(item: PlanningItem): String =
    if (item.isExternal) item.agency ?: "Servizio tuo" else "SelviTro"

private fun nowLabel(now: Instant): String = NOW_LABEL_FORMAT.format(now.atZone(NCC_ROME_ZONE))
