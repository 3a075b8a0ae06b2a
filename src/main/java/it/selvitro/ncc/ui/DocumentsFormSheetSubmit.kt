/*
 * Builds a documents update body from the form's current values and submits it, but closes the
 * sheet without a request when documentsBodyHasChanges finds nothing changed. During the call
 * isSubmitting is true and any earlier submitError is cleared. A non-null string returned by
 * onSubmit is shown as the error and the sheet stays open; null dismisses it.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.DocumentsUpdateBody
import it.selvitro.ncc.data.ProfileData

/** Invio del modulo in DocumentsFormSheet: chiude senza inviare se non ci sono modifiche. */
internal suspend fun DocumentsFormSheetSubmitInternal(
    profile: ProfileData,
    onDismiss: () -> Unit,
    onSubmit: suspend (DocumentsUpdateBody) -> String?,
    nccAuthNumber: MutableState<String>,
    nccAuthExpiry: MutableState<String?>,
    licenseNumber: MutableState<String>,
    licenseExpiry: MutableState<String?>,
    insuranceExpiry: MutableState<String?>,
    isSubmitting: MutableState<Boolean>,
    submitError: MutableState<String?>,
) {
    val body = buildDocumentsBody(
        profile,
        nccAuthNumber.value,
        nccAuthExpiry.value,
        licenseNumber.value,
        licenseExpiry.value,
        insuranceExpiry.value,
    )
    if (!documentsBodyHasChanges(body)) {
        onDismiss()
        return
    }
    isSubmitting.value = true
    submitError.value = null
    val error = onSubmit(body)
    // The flag is reset before branching, so the form is usable again on both the error and the
    // success path.
    isSubmitting.value = false
    if (error != null) {
        submitError.value = error
    } else {
        onDismiss()
    }
}
