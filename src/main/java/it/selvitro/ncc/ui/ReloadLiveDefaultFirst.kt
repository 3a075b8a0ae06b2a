package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccLiveGeneration
import java.time.Instant

/**
 * Leaves force unset, so reloadLive's default applies. It is file-private, so same-named copies
 * elsewhere do not clash.
 */
private suspend fun reloadLiveDefault(
    generation: NccLiveGeneration,
    liveNow: MutableState<Instant>,
    ride: MutableState<ServiceCard>,
    api: NccApi
) = reloadLive(generation, liveNow, ride, api)
