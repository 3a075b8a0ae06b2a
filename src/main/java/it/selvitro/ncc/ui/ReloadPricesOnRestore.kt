package it.selvitro.ncc.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.RouteRow
import it.selvitro.ncc.data.RoutesResponse

/** Ricarica rotte e prezzi tramite [load], con il nono argomento a true e l'ultimo lasciato al default. */
internal suspend fun reloadPricesOnRestore(
    prefs: SharedPreferences,
    isLoading: MutableState<Boolean>,
    api: NccApi,
    pairs: MutableState<List<RouteRow>?>,
    catalog: MutableState<RoutesResponse?>,
    errorMessage: MutableState<String?>,
    didRestoreRegion: MutableState<Boolean>,
    expandedRegions: MutableState<Set<String>>,
) = load(prefs, isLoading, api, pairs, catalog, errorMessage, didRestoreRegion, expandedRegions, true)
