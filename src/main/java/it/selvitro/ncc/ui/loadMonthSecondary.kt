/*
 * Passes its six arguments straight to loadMonth and returns its result; with no catch here,
 * anything loadMonth throws reaches the calling coroutine.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.AccountingResponse
import it.selvitro.ncc.data.NccApi

internal suspend fun loadMonthSecondary(
    api: NccApi,
    response: MutableState<AccountingResponse?>,
    monthIndex: MutableState<Int>,
    yearIndex: MutableState<Int>,
    filter: MutableState<String?>,
    toast: MutableState<BkToastData?>,
) = loadMonth(api, response, monthIndex, yearIndex, filter, toast)
