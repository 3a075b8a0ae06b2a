package it.selvitro.ncc.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import it.selvitro.ncc.data.HomeData
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.ui.RequestsCache

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** UI-state della shell sopra il readmodel `/home`: dati home, stato di caricamento/errore,
 * badge "Richieste", cache dedicata delle richieste e cover dei veicoli. */
class NccHomeStore(private val scope: CoroutineScope) {
    var home: HomeData? by mutableStateOf(null); private set
    var isLoading: Boolean by mutableStateOf(true); private set
    var errorMessage: String? by mutableStateOf(null); private set

    // Conteggio "Richieste (N)" live. null = nessun aggiornamento → fallback readmodel [home.openRequestsCount].
    private var liveOpenRequests: Int? by mutableStateOf(null)

    /** Cache dedicata per il tab Richieste — vedi [RequestsCache]. */
    val requests = RequestsCache()

    // vehicleId → photoUrl, popolato via [loadVehicleCovers].
    private var vehicleCovers: Map<String, String> by mutableStateOf(emptyMap()); private set

    // Badge "Richieste (N)": valore live, altrimenti readmodel, altrimenti 0.
    val openRequestsBadge: Int get() = liveOpenRequests ?: home?.openRequestsCount ?: 0

    /**
     * Negative counts are clamped to 0 so the badge never shows a negative number.
     */
    fun updateOpenRequests(count: Int) { liveOpenRequests = maxOf(0, count) }

    /** Applica un HomeData ricevuto e azzera l'override live. */
    fun apply(home: HomeData) { this.home = home; liveOpenRequests = null; }

    private var generation: Long = 0

    /** Carica il readmodel `/home` con generation (latest-wins: un load stale che finisce dopo uno
     * piu' recente viene scartato). `showSkeleton` = true mostra lo stato di caricamento. Un
     * fallimento imposta il messaggio d'errore. */
    suspend fun load(api: NccApi, showSkeleton: Boolean) {
        val gen = ++generation
        if (showSkeleton) isLoading = true
        try {
            val loaded = api.home()
            // The generation check comes after the await because a newer load may have started
            // during api.home(); applying older data would overwrite newer state.
            if (gen != generation) return   // stale: un load più recente ha già preso lo stato
            apply(loaded)
            errorMessage = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch so it is not reported as a load
            // error.
            throw e   // coroutine cancellata: non inghiottirla
        } catch (e: Exception) {
            // A failure from a superseded load also leaves state, isLoading included, to the newer
            // load.
            if (gen != generation) return
            errorMessage = e.message ?: "Errore di caricamento."
        }
        // Reached only by the latest load, on success or failure; stale loads return early and
        // never launch the cover fetch.
        isLoading = false
        // Cover dei veicoli per la prossima corsa, caricate dopo il readmodel.
        scope.launch { loadVehicleCovers(api) }
    }

    fun coverUrl(id: String?): String? = id?.let { vehicleCovers[it] }

    fun setVehicleCovers(vehicles: List<VehicleCard>) {
        // Vehicles with a null or empty photoUrl are left out, so coverUrl returns null for them.
        vehicleCovers = vehicles.mapNotNull { v -> v.photoUrl?.takeIf { it.isNotEmpty() }?.let { v.id to it } }.toMap()
    }

    private suspend fun loadVehicleCovers(api: NccApi) {
        // Solo se la prossima corsa riferisce una vettura e non abbiamo già la sua cover.
        val vid = home?.nextService?.assignedVehicleId ?: return
        // The fetch is skipped when the cover is already known, but a vehicle without a photo
        // stays absent and is fetched again on each load.
        if (vehicleCovers.containsKey(vid)) return
        val list = try {
            api.vehicles().vehicles
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed vehicles fetch keeps the previous covers; coverUrl then returns null for
            // the missing id.
            return
        }
        setVehicleCovers(list)
    }
}
