/*
 * Passes the loading flag, the error slot, the API client and each settings state holder to
 * loadSettings, with no work of its own before or after the call.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.SlugName

internal suspend fun loadSettingsOnStart(
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    api: NccApi,
    nightPct: MutableState<String>,
    nightStart: MutableState<String>,
    nightEnd: MutableState<String>,
    cancelHours: MutableState<String>,
    autoAcceptHours: MutableState<String>,
    zonesAvailable: MutableState<List<SlugName>>,
    zonesSelected: MutableState<Set<String>>,
    radarEnabled: MutableState<Boolean>,
    radarBaseSlug: MutableState<String>,
    radarBuffer: MutableState<Int>,
    locations: MutableState<List<SlugName>>,
) {
    // Each argument goes across by name and unchanged, so callers see whatever loadSettings writes
    // into these MutableState holders. A new setting must be added both here and to loadSettings.
    loadSettings(
        isLoading = isLoading,
        loadError = loadError,
        api = api,
        nightPct = nightPct,
        nightStart = nightStart,
        nightEnd = nightEnd,
        cancelHours = cancelHours,
        autoAcceptHours = autoAcceptHours,
        zonesAvailable = zonesAvailable,
        zonesSelected = zonesSelected,
        radarEnabled = radarEnabled,
        radarBaseSlug = radarBaseSlug,
        radarBuffer = radarBuffer,
        locations = locations,
    )
}
