/*
 * Calls reloadTodayIfLive with the shared cache, API and error map, passing force as false, and
 * returns its result as is.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi

private suspend fun reloadToday(
    dayCache: SnapshotStateMap<String, List<ServiceCard>>,
    api: NccApi,
    errorMessages: SnapshotStateMap<String, String>,
) = reloadTodayIfLive(
    dayCache = dayCache,
    api = api,
    errorMessages = errorMessages,
    force = false,
)
