/*
 * Sends a consuntivo for the chosen supplier and month, then reports success and closes the sheet,
 * or shows an error in the sheet.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.ncc.data.AccountingYearSupplier
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.sendConsuntivo

internal suspend fun sendConsuntivoFromSheet(
    api: NccApi,
    supplier: AccountingYearSupplier,
    onOutcome: (message: String, tone: BkChipTone) -> Unit,
    onClose: () -> Unit,
    selectedMonth: MutableState<String>,
    email: MutableState<String>,
    sheetError: MutableState<String>,
    isSending: MutableState<Boolean>,
) {
    try {
        // A blank address is sent as null
        val response = api.sendConsuntivo(supplier.key, selectedMonth.value, email.value.trim().ifEmpty { null })
        // Success message names response.sentTo, the address taken from the API's reply.
        onOutcome("Consuntivo inviato a " + response.sentTo, BkChipTone.Ok)
        // Runs only after a successful send, so on failure the sheet stays open.
        onClose()
    } catch (e: Exception) {
        // Falls back to a fixed message when the exception carries none.
        sheetError.value = e.message ?: "Invio non riuscito. Riprova."
    }
    // Reached after either branch, so the sending flag is cleared whether the send succeeds or
    // fails.
    isSending.value = false
}
