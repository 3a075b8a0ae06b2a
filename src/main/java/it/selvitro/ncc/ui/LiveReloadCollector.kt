package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccLiveGeneration
import java.time.Instant
import kotlinx.coroutines.flow.FlowCollector

/** Ricarica i dati live a ogni valore emesso. */
private class LiveReloadCollector(
    private val generation: NccLiveGeneration,
    private val liveNow: MutableState<Instant>,
    private val ride: MutableState<ServiceCard>,
    private val api: NccApi
) : FlowCollector<Int> {
    /**
     * The emitted value is ignored; each emission triggers one reload. Because collect awaits
     * emit, reloads for one collector never overlap.
     */
    override suspend fun emit(value: Int) {
        reloadLive(generation, liveNow, ride, api)
    }
}
