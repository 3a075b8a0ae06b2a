/*
 * Forwards a day load to load with the shared cache, API, error map, date and force flag,
 * returning its result unchanged.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi
import java.time.LocalDate

private suspend fun loadDay(
    dayCache: SnapshotStateMap<String, List<ServiceCard>>,
    api: NccApi,
    errorMessages: SnapshotStateMap<String, String>,
    date: LocalDate,
    force: Boolean,
) = load(dayCache, api, errorMessages, date, force)
