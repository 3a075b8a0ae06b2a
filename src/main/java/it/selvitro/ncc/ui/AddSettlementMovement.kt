/*
 * Posts one settlement movement for a supplier through the API, reading the direction and note
 * from Compose state, and reports the result as a message with a chip tone. On success it shows
 * the formatted amount and calls onClose. On failure it shows the exception message or a fallback.
 * isSaving is cleared after success, failure or cancellation.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import it.selvitro.core.design.BkChipTone
import it.selvitro.ncc.data.AccountingYearSupplier
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.addSupplierSettlement
import it.selvitro.ncc.design.NccServiceRules.currency

internal suspend fun addSettlementMovement(
    api: NccApi,
    supplier: AccountingYearSupplier,
    amount: Double,
    onOutcome: (String, BkChipTone) -> Unit,
    onClose: () -> Unit,
    direction: MutableState<String>,
    note: MutableState<String>,
    isSaving: MutableState<Boolean>
) {
    try {
        // A note that is empty after trimming is sent as null.
        api.addSupplierSettlement(
            counterpartKey = supplier.key,
            counterpartName = supplier.name,
            direction = direction.value,
            amount = amount,
            note = note.value.trim().ifEmpty { null }
        )
        onOutcome("Movimento registrato: " + currency(amount), BkChipTone.Ok)
        onClose()
    } catch (e: CancellationException) {
        // This branch must come before the general Exception branch, which would otherwise swallow
        // cancellation. The flag is reset here because the rethrow skips the final reset.
        isSaving.value = false
        throw e
    } catch (e: Exception) {
        onOutcome(e.message ?: "Registrazione non riuscita", BkChipTone.Danger)
    }
    isSaving.value = false
}
