package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccLiveGeneration
import java.time.Instant

/**
 * Omits force, so reloadLive's default applies. It is file-private, which lets the same name exist
 * in other files.
 */
private suspend fun reloadLiveDefault(
    generation: NccLiveGeneration,
    liveNow: MutableState<Instant>,
    ride: MutableState<ServiceCard>,
    api: NccApi
) = reloadLive(generation, liveNow, ride, api)
