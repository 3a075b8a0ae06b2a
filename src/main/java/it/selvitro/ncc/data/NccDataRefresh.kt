package it.selvitro.ncc.data

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Segnali di ricarica dei dati: [token] dopo una modifica fatta nell'app, [liveToken] per i dati
 * live (push, ritorno dal background). bump() e bumpLive() si possono chiamare da qualsiasi thread.
 */
object NccDataRefresh {
    private val _token = MutableStateFlow(0)
    private val _liveToken = MutableStateFlow(0)
    val token: StateFlow<Int> = _token.asStateFlow()
    val liveToken: StateFlow<Int> = _liveToken.asStateFlow()

    fun bump() = _token.update { it + 1 }
    fun bumpLive() = _liveToken.update { it + 1 }
}

/** Runs [block] on each new value of [token] (the current one excluded) while [lifecycle] is STARTED. */
suspend fun onBumpWhileStarted(token: StateFlow<Int>, lifecycle: Lifecycle, block: suspend () -> Unit) {
    var seen = token.value
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        token.collect { if (it != seen) { seen = it; block() } }
    }
}

@JvmName("onBumpWhileStartedOf")
suspend fun StateFlow<Int>.onBumpWhileStarted(lifecycle: Lifecycle, block: suspend () -> Unit) =
    onBumpWhileStarted(this, lifecycle, block)
