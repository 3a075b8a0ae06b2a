/*
 * Suspends on loadMonth with the same six arguments in the same order and returns its result,
 * adding no state or checks of its own.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.AccountingResponse
import it.selvitro.ncc.data.NccApi

internal suspend fun loadMonthPrimary(
    api: NccApi,
    response: MutableState<AccountingResponse?>,
    monthIndex: MutableState<Int>,
    yearIndex: MutableState<Int>,
    filter: MutableState<String?>,
    toast: MutableState<BkToastData?>,
) = loadMonth(api, response, monthIndex, yearIndex, filter, toast)
