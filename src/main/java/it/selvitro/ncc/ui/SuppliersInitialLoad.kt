/*
 * Initial supplier load: passes the same states to suppliersScreenLoad, with showGlobalLoader set
 * to true.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.SupplierFull

internal suspend fun loadSuppliersInitially(
    isLoading: MutableState<Boolean>,
    api: NccApi,
    suppliers: MutableState<List<SupplierFull>>,
    errorMessage: MutableState<String?>,
) = suppliersScreenLoad(isLoading, api, suppliers, errorMessage, showGlobalLoader = true)
