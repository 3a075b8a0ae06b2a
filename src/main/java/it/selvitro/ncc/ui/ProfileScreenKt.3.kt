package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.AuthStore
import it.selvitro.ncc.data.DocumentsUpdateBody
import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.data.DriverUpsertBody
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.ProfileData
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.data.VehicleUpsertBody
import it.selvitro.ncc.data.updateOperatorDocuments
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccLayoutClass

@Composable
private fun LazyItemScope.profileScreenItemContent(
    data: ProfileData, actions: ProfileActions,
    vehiclesState: MutableState<List<VehicleCard>>, driversState: MutableState<List<DriverCard>>,
) {
    ProfileContent(data, profileScreenLambda10(vehiclesState), profileScreenLambda13(driversState), true, actions)
}

@Composable
private fun LazyItemScope.profileScreenItemError(
    api: NccApi, state: MutableState<String?>, profileState: MutableState<ProfileData?>,
    vehiclesState: MutableState<List<VehicleCard>>, driversState: MutableState<List<DriverCard>>,
    loadingState: MutableState<Boolean>,
) {
    NccErrorState(
        "Impossibile caricare il profilo",
        profileScreenLambda19(state),
        onRetry = remember(api) {
            suspend {
                // Reload the profile together with its vehicles and drivers.
                loadingState.value = true
                // Clear the previous error so a stale message is not shown while retrying.
                state.value = null
                try {
                    profileState.value = api.profile()
                    // The reloads run only after the profile loads. If either reload fails, the
                    // error is reported even though the profile is already set.
                    profileScreenReloadVehicles(api, vehiclesState)
                    profileScreenReloadDrivers(api, driversState)
                } catch (e: Exception) {
                    state.value = e.message ?: "Errore di rete."
                } finally {
                    // Always clears loading, even when the retry fails.
                    loadingState.value = false
                }
            }
        },
        modifier = Modifier.padding(top = 40.dp))
}

private fun profileScreenLogout(loadingState: MutableState<Boolean>, authStore: AuthStore) {
    profileScreenLambda35(loadingState, false)
    authStore.logout()
}

private suspend fun profileScreenSubmitVehicle(
    api: NccApi, vehiclesState: MutableState<List<VehicleCard>>, toastState: MutableState<BkToastData?>,
    existing: VehicleCard?, body: VehicleUpsertBody,
): String? {
    // Returns null on success and the error text on failure. If the reload throws after a
    // successful save, the save stands but an error is still returned.
    return try {
        // A null existing card means create; otherwise update by its id.
        if (existing == null) api.createVehicle(body) else api.updateVehicle(existing.id, body)
        profileScreenReloadVehicles(api, vehiclesState)
        profileScreenLambda41(toastState, BkToastData(if (existing == null) "Veicolo aggiunto." else "Veicolo aggiornato.", BkChipTone.Ok))
        null
    } catch (e: Exception) { e.message ?: "Errore di rete." }
}

private suspend fun profileScreenSubmitDocuments(
    api: NccApi, profileState: MutableState<ProfileData?>, toastState: MutableState<BkToastData?>,
    body: DocumentsUpdateBody,
): String? {
    return try {
        // If this throws, the profile is not refreshed and no toast is shown.
        api.updateOperatorDocuments(body)
        // A failed profile refresh does not fail the documents update.
        runCatching { api.profile() }.onSuccess { profileScreenLambda8(profileState, it) }
        profileScreenLambda41(toastState, BkToastData("Documenti aggiornati.", BkChipTone.Ok))
        null
    } catch (e: Exception) { e.message ?: "Errore di rete." }
}

private suspend fun profileScreenSubmitDriver(
    api: NccApi, driversState: MutableState<List<DriverCard>>, toastState: MutableState<BkToastData?>,
    existing: DriverCard?, body: DriverUpsertBody,
): String? {
    return try {
        if (existing == null) api.createDriver(body) else api.updateDriver(existing.id, body)
        profileScreenReloadDrivers(api, driversState)
        profileScreenLambda41(toastState, BkToastData(if (existing == null) "Autista aggiunto." else "Autista aggiornato.", BkChipTone.Ok))
        null
    } catch (e: Exception) { e.message ?: "Errore di rete." }
}

fun profileRowIsWide(layout: NccLayoutClass, width: Dp): Boolean {
    // Both checks must pass, so a regular-or-wider layout narrower than 480dp still counts as
    // narrow.
    return layout.isRegularOrWider && width >= 480.dp
}

// Two columns when each tile still gets at least 240dp after the 12dp gap.
fun gestionaleTileColumns(width: Dp): Int {
    // Worked example: a width of 492dp gives (492 - 12) / 2 = 240dp per tile, so 2 columns; at
    // 491dp each tile would get 239.5dp, so 1 column.
    val W = (width - 12.dp) / 2
    return if (W >= 240.dp) 2 else 1
}
