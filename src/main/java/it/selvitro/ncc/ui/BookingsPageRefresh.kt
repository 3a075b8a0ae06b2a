package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState

/** Refresh the first page while yielding the indicator back to the user when done (success or exception). */
suspend fun bookingsPageRefresh(
    onRefresh: suspend () -> Unit,
    refreshing: MutableState<Boolean>,
) {
    // The indicator is set before the call so it shows for the whole refresh; finally clears it
    // even when onRefresh throws or is cancelled.
    refreshing.value = true
    try { onRefresh() } finally { refreshing.value = false }
}
