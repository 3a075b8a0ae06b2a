package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.MarketBoard
import it.selvitro.ncc.data.MarketListingCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.NccDataRefresh
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun boardValue(state: MutableState<MarketBoard?>): MarketBoard? = state.value

private fun loadingValue(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorMessageValue(state: MutableState<String?>): String? = state.value

private fun tabValue(state: MutableState<MarketTab>): MarketTab = state.value

private fun busyIdsValue(state: MutableState<Set<String>>): Set<String> = state.value

private fun toastValue(state: MutableState<BkToastData?>): BkToastData? = state.value

private fun listingValue(state: MutableState<MarketListingCard?>): MarketListingCard? = state.value

private suspend fun loadMarket(
    api: NccApi,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    board: MutableState<MarketBoard?>,
    showLoading: Boolean,
) {
    if (showLoading) {
        setLoading(loading, true)
        setErrorMessage(errorMessage, null)
    }
    try {
        setBoard(board, api.market())
    } catch (e: Exception) {
        // Un tabellone già caricato resta visibile; l'errore si mostra solo se non c'è nulla.
        if (boardValue(board) == null) setErrorMessage(errorMessage, e.message ?: "Errore di rete")
    }
    // Cleared after success or failure, even when showLoading was false.
    setLoading(loading, false)
}

private fun runAction(
    scope: CoroutineScope,
    busyIds: MutableState<Set<String>>,
    toast: MutableState<BkToastData?>,
    api: NccApi,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    board: MutableState<MarketBoard?>,
    key: String,
    success: String,
    bump: Boolean = false,
    op: suspend () -> Unit,
) {
    // A key that is already running is ignored, so a repeated tap can't start the same action
    // twice.
    if (key in busyIdsValue(busyIds)) return
    setBusyIds(busyIds, busyIdsValue(busyIds) + key)
    scope.launch {
        try {
            op()
            if (bump) NccDataRefresh.bump()
            setToast(toast, BkToastData(success, BkChipTone.Ok))
            // Quiet reload keeps the current board on screen. loadMarket catches its own errors,
            // so a failed reload never replaces the success toast.
            loadMarket(api, loading, errorMessage, board, showLoading = false)
        } catch (e: Exception) {
            // Mostra il messaggio dell'errore, o uno generico se manca.
            setToast(toast, BkToastData(e.message ?: "Operazione fallita, riprova", BkChipTone.Danger))
        } finally {
            // Runs after success and failure alike. The set is read again here because other keys
            // may have been added or removed while op ran.
            setBusyIds(busyIds, busyIdsValue(busyIds) - key)
        }
    }
}
