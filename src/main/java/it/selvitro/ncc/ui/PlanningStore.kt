package it.selvitro.ncc.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.NccApiException
import it.selvitro.ncc.data.PlanningDayResponse
import it.selvitro.ncc.data.PlanningItem
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stato della schermata pianificazione vetture, con spostamento ottimistico:
 * l'UI si aggiorna subito, il backend conferma, e in caso di rifiuto si torna
 * allo stato precedente o si ricarica dal server.
 */
class PlanningStore(private val api: NccApi, private val scope: CoroutineScope) {
    /**
     * Today is taken in the Rome zone, not the device's zone.
     */
    var date by mutableStateOf(LocalDate.now(NCC_ROME_ZONE))
        private set
    var day by mutableStateOf<PlanningDayResponse?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    /** Messaggio non bloccante (es. vettura bloccata). */
    var notice by mutableStateOf<String?>(null)

    private var pendingSnapshot: PlanningDayResponse? = null

    fun goTo(newDate: LocalDate) {
        // Picking the current date again triggers no reload.
        if (newDate == date) return
        date = newDate
        scope.launch { load() }
    }

    suspend fun load() {
        val requested = date
        loading = true
        try {
            // The backend receives the date in ISO year-month-day form.
            val result = api.planning(requested.format(DateTimeFormatter.ISO_LOCAL_DATE))
            // A day picked while this ran has its own load; this answer is dropped.
            if (requested != date) return
            day = result
            error = null
        } catch (e: NccApiException) {
            if (requested != date) return
            error = e.message ?: "Errore di caricamento."
        }
        loading = false
    }

    /** Sposta (o deassegna con toVehicleId = null) un elemento della pianificazione. */
    fun move(item: PlanningItem, toVehicleId: String?) {
        val current = day ?: return
        // Moving to the same vehicle sends no request.
        if (item.vehicleId == toVehicleId) return
        if (item.locked) {
            notice = "Vettura vinta in gara: è quella promessa al cliente, non si sposta."
            return
        }
        // Ottimismo: sposta subito nell'UI.
        pendingSnapshot = current
        val moved = current.items.map {
            // A planning item is identified by id and source together, so equal ids from different
            // sources are never both moved.
            if (it.id == item.id && it.source == item.source) it.copy(vehicleId = toVehicleId) else it
        }
        day = current.copy(
            items = moved,
            unassignedCount = moved.count { it.vehicleId == null }
        )
        scope.launch {
            try {
                api.assignVehicle(
                    source = item.source,
                    id = item.id,
                    vehicleId = toVehicleId,
                    fromVehicleId = item.vehicleId
                )
                pendingSnapshot = null
            } catch (e: NccApiException.Server) {
                when (e.code) {
                    // On conflict the optimistic state is not restored; the server's fresh state
                    // replaces it.
                    409 -> load() // ricarica dal server
                    423 -> { // vettura bloccata: ripristina e ricarica
                        // Restores first so the UI shows the pre-move layout while the reload
                        // runs.
                        day = pendingSnapshot ?: current
                        notice = e.payloadText
                            ?: "Vettura vinta in gara: è quella promessa al cliente, non si sposta."
                        load()
                    }
                    else -> { day = pendingSnapshot ?: current; error = e.message }
                }
                pendingSnapshot = null
            } catch (e: NccApiException) {
                day = pendingSnapshot ?: current
                error = e.message ?: "Errore di rete."
                pendingSnapshot = null
            }
        }
    }
}
