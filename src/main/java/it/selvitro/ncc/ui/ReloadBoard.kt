package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState

import it.selvitro.ncc.data.MarketBoard
import it.selvitro.ncc.data.NccApi

/** Reloads the market board silently: the board on screen stays, no spinner. */
suspend fun reloadBoard(
    api: NccApi,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    data: MutableState<MarketBoard?>,
) = loadMarket(api, isLoading, errorMessage, data, showLoading = false)
