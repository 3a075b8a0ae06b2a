package it.selvitro.ncc.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.RouteRow
import it.selvitro.ncc.data.RoutesResponse
import kotlinx.coroutines.CoroutineScope

/** Restituisce un riferimento a [toggle] legato allo stato della schermata. */
internal fun routeToggleHandler(
    scope: CoroutineScope,
    api: NccApi,
    togglingIds: MutableState<Set<String>>,
    prefs: SharedPreferences,
    isLoading: MutableState<Boolean>,
    pairs: MutableState<List<RouteRow>?>,
    catalog: MutableState<RoutesResponse?>,
    errorMessage: MutableState<String?>,
    didRestoreRegion: MutableState<Boolean>,
    expandedRegions: MutableState<Set<String>>,
    toast: MutableState<BkToastData?>,
): (RouteRow) -> Unit = { row ->
    toggle(scope, api, togglingIds, prefs, isLoading, pairs, catalog, errorMessage, didRestoreRegion, expandedRegions, toast, row)
}
