/*
 * Turns the screen's settle() call into a one-argument function value. The constructor captures
 * the coroutine scope, API, lists and Compose state holders once, and each invoke supplies only
 * the due, so the handler fits anywhere an (AccountingDue) -> Unit is expected.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.AccountingDue
import it.selvitro.ncc.data.AccountingMonthSummary
import it.selvitro.ncc.data.AccountingResponse
import it.selvitro.ncc.data.NccApi
import kotlinx.coroutines.CoroutineScope

// Bound reference to settle(): the captured screen state is fixed here, the due is supplied on invoke.
internal class SettleHandler(
    private val scope: CoroutineScope,
    private val settlingId: MutableState<String>,
    private val api: NccApi,
    private val toast: MutableState<BkToastData?>,
    private val months: List<AccountingMonthSummary>,
    private val years: List<String>,
    private val supplierMonths: SnapshotStateMap<String, List<AccountingMonthSummary>>,
    private val isLoading: MutableState<Boolean>,
    private val monthIndex: MutableState<Int>,
    private val yearIndex: MutableState<Int>,
    private val filter: MutableState<String?>,
    private val response: MutableState<AccountingResponse?>,
    private val expandedKey: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
) : (AccountingDue) -> Unit {
    /**
     * Arguments reach settle() by position, with due last. monthIndex and yearIndex share a type,
     * as do filter, expandedKey and errorMessage, so a swap here still compiles; keep this order
     * matched to settle's parameters.
     */
    override fun invoke(due: AccountingDue) = settle(
        scope,
        settlingId,
        api,
        toast,
        months,
        years,
        supplierMonths,
        isLoading,
        monthIndex,
        yearIndex,
        filter,
        response,
        expandedKey,
        errorMessage,
        due,
    )
}
