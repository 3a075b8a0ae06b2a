package it.selvitro.ncc.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Keeps the refreshing flag set for as long as the current refresh call runs. */
@Suppress("FunctionName")
internal fun NccChatSplitBodyRefresh(
    refreshing: MutableState<Boolean>,
    refresh: State<suspend () -> Unit>,
): suspend () -> Unit =
    suspend {
        // The flag goes up before the call, so the indicator shows even while the refresh
        // suspends.
        refreshing.value = true
        try {
            // Reads the state at call time, so the latest refresh lambda runs.
            refresh.value()
        } finally {
            refreshing.value = false
        }
    }
