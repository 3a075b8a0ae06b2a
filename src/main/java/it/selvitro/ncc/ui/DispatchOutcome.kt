package it.selvitro.ncc.ui

import it.selvitro.ncc.data.DispatchPackage
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.NccApiException

/** Esito di una candidatura o di un rifiuto su una richiesta; [message] si mostra all'utente. */
sealed class DispatchOutcome(val message: String) {
    class Success(message: String) : DispatchOutcome(message)
    class Failure(message: String) : DispatchOutcome(message)
}

/**
 * Candidatura sull'intero pacchetto (tutto-o-niente): i pacchetti multi-tratta vanno per gruppo,
 * una corsa singola per id. Un [net] null propone il netto a listino.
 */
suspend fun proposeDispatchPackage(
    api: NccApi,
    dp: DispatchPackage,
    net: Double?,
    vehicleType: String,
    vehicleId: String,
): DispatchOutcome = try {
    val group = dp.groupIdForActions
    val r = if (group != null) api.offerDispatchGroup(group, net, vehicleType, vehicleId)
    else api.offerDispatch(dp.lead.id, net, vehicleType, vehicleId)
    if (r.ok == false) DispatchOutcome.Failure(r.message ?: "Candidatura non inviata, riprova.")
    else DispatchOutcome.Success(r.message ?: "Candidatura inviata.")
} catch (e: NccApiException) {
    DispatchOutcome.Failure(e.message ?: "Candidatura non inviata, riprova.")
}

/** "Non disponibile" sull'intero pacchetto: per gruppo o per singola corsa. */
suspend fun declineDispatchPackage(api: NccApi, dp: DispatchPackage): DispatchOutcome = try {
    val group = dp.groupIdForActions
    if (group != null) api.declineDispatchGroup(group) else api.declineDispatch(dp.lead.id)
    DispatchOutcome.Success("Richiesta rifiutata.")
} catch (e: NccApiException) {
    DispatchOutcome.Failure(e.message ?: "Operazione non riuscita, riprova.")
}
