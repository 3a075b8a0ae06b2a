package it.selvitro.core.design

import androidx.compose.runtime.Composable
import it.selvitro.core.design.v2.NccPill

/**
 * A flight's live state as a chip: cancelled, a known delay, landed, in flight, or on time when
 * only scheduled. Nothing when the state is unknown.
 */
@Composable
fun FlightStatusBadge(status: String?, delayMinutes: Int?) =
    StatusBadge(status, delayMinutes, moving = "In volo", arrived = "Atterrato")

/** As [FlightStatusBadge], for a train. */
@Composable
fun TrainStatusBadge(status: String?, delayMinutes: Int?) =
    StatusBadge(status, delayMinutes, moving = "In viaggio", arrived = "Arrivato")

@Composable
private fun StatusBadge(status: String?, delayMinutes: Int?, moving: String, arrived: String) {
    val (text, tone) = when {
        status == "cancelled" -> "Cancellato" to BkChipTone.Danger
        (delayMinutes ?: 0) > 0 -> "+$delayMinutes min" to BkChipTone.Amber
        status == "landed" || status == "arrived" -> arrived to BkChipTone.Ok
        status == "active" -> moving to BkChipTone.Azure
        status == "scheduled" -> "In orario" to BkChipTone.Ok
        else -> return
    }
    NccPill(text, tone)
}
