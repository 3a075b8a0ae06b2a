/*
 * Passes the same cache, API and error map to reloadTodayIfLive with force set to true, returning
 * its result directly.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi

private suspend fun reloadTodayForced(
    dayCache: SnapshotStateMap<String, List<ServiceCard>>,
    api: NccApi,
    errorMessages: SnapshotStateMap<String, String>,
) = reloadTodayIfLive(
    dayCache = dayCache,
    api = api,
    errorMessages = errorMessages,
    force = true,
)
