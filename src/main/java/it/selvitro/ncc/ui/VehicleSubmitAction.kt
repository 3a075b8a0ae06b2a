/*
 * Turns the vehicle form's many state holders into a no-argument submit callback.
 * VehicleSubmitAction stores the existing vehicle if there is one, the coroutine scope, every
 * field state, the submitting and error holders, and the submit and dismiss callbacks. Each invoke
 * hands all of them to submit.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.data.VehicleUpsertBody
import kotlinx.coroutines.CoroutineScope

/** The submit callback of the vehicle form: forwards all form state to [submit]. */
private class VehicleSubmitAction(
    private val existing: VehicleCard?,
    private val scope: CoroutineScope,
    private val errorMessage: MutableState<String>,
    private val year: MutableState<String>,
    private val onSubmit: suspend (VehicleUpsertBody) -> String,
    private val onDismiss: () -> Unit,
    private val isSubmitting: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val plate: MutableState<String>,
    private val vehicleType: MutableState<String>,
    private val seats: MutableState<Int>,
    private val status: MutableState<String>,
    private val policyNumber: MutableState<String>,
    private val insuranceExpiry: MutableState<String>,
    private val bolloExpiry: MutableState<String>,
    private val revisioneExpiry: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The MutableState holders themselves are passed, not their current values, so submit sees
        // the fields as they stand when it reads them.
        submit(
            existing, scope, errorMessage, year, onSubmit, onDismiss, isSubmitting, name, plate,
            vehicleType, seats, status, policyNumber, insuranceExpiry, bolloExpiry, revisioneExpiry,
        )
    }
}
