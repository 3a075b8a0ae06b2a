/*
 * Deletes one settlement row through the API. On success it removes that row from the shown list,
 * reports it and calls onDeleted. Any other failure gets a fixed danger message. deletingId is
 * cleared afterwards, including before a cancellation is rethrown.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import it.selvitro.core.design.BkChipTone
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.SettlementRow
import it.selvitro.ncc.data.deleteSupplierSettlement

internal suspend fun deleteSettlementMovement(
    api: NccApi,
    movement: SettlementRow,
    onOutcome: (String, BkChipTone) -> Unit,
    onDeleted: () -> Unit,
    movements: MutableState<List<SettlementRow>>,
    deletingId: MutableState<String?>
) {
    try {
        api.deleteSupplierSettlement(movement.id)
        // Updates local state by dropping rows with the deleted id, without refetching.
        movements.value = movements.value.filterNot { it.id == movement.id }
        onOutcome("Movimento eliminato", BkChipTone.Ok)
        onDeleted()
    } catch (e: CancellationException) {
        deletingId.value = null
        throw e
    } catch (e: Exception) {
        onOutcome("Eliminazione non riuscita", BkChipTone.Danger)
    }
    deletingId.value = null
}
