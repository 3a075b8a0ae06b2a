/*
 * Reloads profile, vehicles and drivers by passing the same state holders to
 * ProfileScreenLoadInternal, always with showSpinner set to true so the loading indicator appears
 * during the reload.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.ProfileData
import it.selvitro.ncc.data.VehicleCard

/** Ricarica i dati di ProfileScreen mostrando l'indicatore di caricamento. */
internal suspend fun ProfileScreenReloadInternal(
    isLoading: MutableState<Boolean>,
    api: NccApi,
    profile: MutableState<ProfileData?>,
    vehicles: MutableState<List<VehicleCard>>,
    drivers: MutableState<List<DriverCard>>,
    errorMessage: MutableState<String?>,
) {
    ProfileScreenLoadInternal(isLoading, api, profile, vehicles, drivers, errorMessage, showSpinner = true)
}
