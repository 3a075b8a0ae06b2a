/*
 * Submits a password change while the saving flag is raised. On success it shows a confirmation
 * toast and calls onBack after a short pause. On failure it stores an error message built from the
 * exception text.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.ChangePasswordBody
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.changePassword
import kotlinx.coroutines.delay

internal suspend fun submitPasswordChange(
    isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    api: NccApi,
    current: MutableState<String>,
    next: MutableState<String>,
    onBack: () -> Unit,
    toast: MutableState<BkToastData?>,
) {
    isSaving.value = true
    // Clears the previous attempt's error before the new request.
    errorMessage.value = null
    val result = runCatching {
        api.changePassword(
            ChangePasswordBody(
                currentPassword = current.value,
                newPassword = next.value,
            ),
        )
    }
    if (result.isSuccess) {
        toast.value = BkToastData("Password aggiornata.", tone = BkChipTone.Ok)
        // The 700 ms pause lets the toast appear before onBack leaves the screen.
        delay(700)
        onBack()
    }
    result.onFailure { failure ->
        errorMessage.value = changePasswordErrorMessage(failure.message.orEmpty())
    }
    // Reset on both paths; on success this runs after onBack has been called.
    isSaving.value = false
}
