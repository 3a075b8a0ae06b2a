/*
 * Turns raw status strings into pill specs made of an Italian label, a chip tone and an optional
 * icon. Service status returns null for any unmatched value, so callers can omit the pill. Market,
 * proposal and candidacy statuses instead fall back to the raw status uppercased in a neutral
 * tone, for example "draft" becomes "DRAFT".
 */
package it.selvitro.ncc.design

import it.selvitro.core.design.BkChipTone
import it.selvitro.core.model.ServiceCard
import java.util.Locale

object NccPills {
  /** Stato servizio — completata neutra, annullata e no-show danger. */
  fun serviceStatus(status: String, corsaStatus: String?): NccPillSpec? = when {
    // Branches are tried top to bottom, so the four closing statuses win over the ride state: a
    // cancelled service whose corsaStatus is "pax_dropoff" still reads "Annullata".
    status == "completed" -> NccPillSpec("Completata", BkChipTone.Neutral, NccPillIcon.Check)
    status == "refunded" -> NccPillSpec("Rimborsata", BkChipTone.Neutral)
    status == "cancelled" -> NccPillSpec("Annullata", BkChipTone.Danger)
    status == "no_show" -> NccPillSpec("No-show", BkChipTone.Danger, NccPillIcon.PersonX)
    // A ride past passenger drop-off shows as completed even while status is still "confirmed" or
    // "received", because this branch is tested before those two.
    corsaStatus == "pax_dropoff" -> NccPillSpec("Completata", BkChipTone.Neutral, NccPillIcon.Check)
    status == "confirmed" -> NccPillSpec("Confermata", BkChipTone.Ok, NccPillIcon.CheckCircleFill)
    status == "received" -> NccPillSpec("Ricevuta", BkChipTone.Azure)
    else -> null
  }

  /**
   * Passes the card's status and corsaStatus to the overload above.
   */
  fun serviceStatus(service: ServiceCard): NccPillSpec? = serviceStatus(service.status, service.corsaStatus)

  /** Stato offerta in bacheca. */
  fun market(status: String): NccPillSpec = when (status) {
    "open" -> NccPillSpec("IN BACHECA", BkChipTone.Azure)
    "accepted" -> NccPillSpec("PASSATA DI MANO", BkChipTone.Ok)
    "expired" -> NccPillSpec("SCADUTA", BkChipTone.Muted)
    "cancelled" -> NccPillSpec("RITIRATA", BkChipTone.Muted)
    else -> NccPillSpec(status.uppercase(), BkChipTone.Neutral)
  }

  /** Stato proposta. */
  fun proposal(status: String): NccPillSpec = when (status) {
    "accepted" -> NccPillSpec("ACCETTATA", BkChipTone.Ok)
    "rejected" -> NccPillSpec("RIFIUTATA", BkChipTone.Danger)
    "withdrawn" -> NccPillSpec("RITIRATA", BkChipTone.Muted)
    "expired" -> NccPillSpec("SCADUTA", BkChipTone.Muted)
    "pending" -> NccPillSpec("IN ATTESA", BkChipTone.Amber)
    else -> NccPillSpec(status.uppercase(), BkChipTone.Neutral)
  }

  /** Stato candidatura. */
  fun candidacy(status: String): NccPillSpec = when (status) {
    "paid" -> NccPillSpec("CONFERMATA", BkChipTone.Ok)
    "sent" -> NccPillSpec("INVIATA", BkChipTone.Amber)
    "active" -> NccPillSpec("IN FINESTRA", BkChipTone.Azure)
    "superseded" -> NccPillSpec("SUPERATA", BkChipTone.Muted)
    "withdrawn" -> NccPillSpec("RITIRATA", BkChipTone.Muted)
    else -> NccPillSpec(status.uppercase(), BkChipTone.Neutral)
  }
}
