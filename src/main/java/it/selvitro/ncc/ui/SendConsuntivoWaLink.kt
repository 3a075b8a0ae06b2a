/*
 * Requests a WhatsApp link for the supplier and selected month and opens it with the UriHandler,
 * calling onClose only if opening succeeds. An empty URL, a failed open or a request exception
 * sets sheetError instead. isLoadingWa is reset once the request completes or fails.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import it.selvitro.ncc.data.AccountingYearSupplier
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.consuntivoWaLink

internal suspend fun sendConsuntivoWaLink(
    api: NccApi,
    supplier: AccountingYearSupplier,
    selectedMonth: MutableState<String>,
    uriHandler: UriHandler,
    onClose: () -> Unit,
    sheetError: MutableState<String>,
    isLoadingWa: MutableState<Boolean>
) {
    try {
        val res = api.consuntivoWaLink(supplier.key, selectedMonth.value)
        if (res.waUrl.isNotEmpty()) {
            // Open failures are caught here, so they set the error message without reaching the
            // outer catch.
            runCatching { uriHandler.openUri(res.waUrl) }
                .onSuccess { onClose() }
                .onFailure { sheetError.value = "Link WhatsApp non disponibile" }
        } else {
            sheetError.value = "Link WhatsApp non disponibile"
        }
    } catch (e: Exception) {
        sheetError.value = e.message ?: "Link WhatsApp non disponibile"
    }
    isLoadingWa.value = false
}
