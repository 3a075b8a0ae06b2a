package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccLiveGeneration
import java.time.Instant

/**
 * Always passes force = true to reloadLive. It is private to this file, so sibling files keep
 * their own copies without a name clash.
 */
private suspend fun reloadLiveForced(
    generation: NccLiveGeneration,
    liveNow: MutableState<Instant>,
    ride: MutableState<ServiceCard>,
    api: NccApi
) = reloadLive(generation, liveNow, ride, api, force = true)
