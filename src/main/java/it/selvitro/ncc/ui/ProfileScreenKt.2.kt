package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.ProfileData
import it.selvitro.ncc.data.VehicleCard
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Small state accessors for the profile screen and the loaders that fill its state from the API.
private var MutableState<ProfileData>.profileData: ProfileData
    get() = value
    set(newValue) { value = newValue }
private var MutableState<List<VehicleCard>>.vehicles: List<VehicleCard>
    get() = value
    set(newValue) { value = newValue }
private var MutableState<List<DriverCard>>.drivers: List<DriverCard>
    get() = value
    set(newValue) { value = newValue }
private var MutableState<Boolean>.loading: Boolean
    get() = value
    set(newValue) { value = newValue }
private var MutableState<String?>.error: String?
    get() = value
    set(newValue) { value = newValue }
private var MutableState<SheetTarget<VehicleCard>>.vehicleSheetTarget: SheetTarget<VehicleCard>
    get() = value
    set(newValue) { value = newValue }
private var MutableState<SheetTarget<DriverCard>>.driverSheetTarget: SheetTarget<DriverCard>
    get() = value
    set(newValue) { value = newValue }
private var MutableState<Boolean>.vehicleSheetVisible: Boolean
    get() = value
    set(newValue) { value = newValue }
private var MutableState<DriverCard>.selectedDriver: DriverCard
    get() = value
    set(newValue) { value = newValue }
private var MutableState<Boolean>.driverSheetVisible: Boolean
    get() = value
    set(newValue) { value = newValue }
private var MutableState<Boolean>.confirmVisible: Boolean
    get() = value
    set(newValue) { value = newValue }
private var MutableState<BkToastData?>.toast: BkToastData?
    get() = value
    set(newValue) { value = newValue }

/**
 * The receiver is the loading flag.
 */
private suspend fun MutableState<Boolean>.load(
    api: NccApi,
    profileDataState: MutableState<ProfileData>,
    vehiclesState: MutableState<List<VehicleCard>>,
    driversState: MutableState<List<DriverCard>>,
    errorState: MutableState<String?>,
    showProgress: Boolean,
) {
    if (showProgress) loading = true
    runCatching {
        // If any of the three requests fails, coroutineScope cancels the other two and rethrows,
        // so the states are updated all together or not at all.
        coroutineScope {
            val profileDeferred = async { api.profileData() }
            val vehiclesDeferred = async { api.vehicles().vehicles }
            val driversDeferred = async { api.drivers().drivers }
            // The three requests run concurrently. Awaiting in this order only fixes the Triple
            // order, not the request order.
            Triple(profileDeferred.await(), vehiclesDeferred.await(), driversDeferred.await())
        }
    }.onSuccess { (data, vehicleList, driverList) ->
        profileDataState.profileData = data
        vehiclesState.vehicles = vehicleList
        driversState.drivers = driverList
        errorState.error = null
    }.onFailure {
        // On failure the previous profile, vehicles and drivers stay shown. A null message falls
        // back to the fixed text.
        errorState.error = it.message ?: "Errore di caricamento."
    }
    // Runs after both success and failure, and even when showProgress is false, so a silent
    // refresh still leaves the flag cleared.
    loading = false
}

private suspend fun reloadVehicles(api: NccApi, vehiclesState: MutableState<List<VehicleCard>>) {
    // A failed reload keeps the current list and reports nothing.
    runCatching { api.vehicles().vehicles }
        .onSuccess { vehiclesState.vehicles = it }
}

private suspend fun reloadDrivers(api: NccApi, driversState: MutableState<List<DriverCard>>) {
    runCatching { api.drivers().drivers }
        .onSuccess { driversState.drivers = it }
}
