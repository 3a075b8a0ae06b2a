/*
 * Sends a driver upsert built from the form fields, with name and phone trimmed while role and
 * status go through exactly as selected. onSubmit returns an error text to display, or null, which
 * closes the sheet.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.DriverUpsertBody

/** Invio del modulo in DriverFormSheet. */
internal suspend fun DriverFormSheetSubmitInternal(
    onSubmit: suspend (DriverUpsertBody) -> String?,
    onDismiss: () -> Unit,
    isSubmitting: MutableState<Boolean>,
    submitError: MutableState<String?>,
    driverName: MutableState<String>,
    driverPhone: MutableState<String>,
    selectedRole: MutableState<String>,
    selectedStatus: MutableState<String>,
) {
    // Unlike the documents sheet, there is no change check here, so every call sends a request.
    isSubmitting.value = true
    submitError.value = null
    val body = DriverUpsertBody(
        name = driverName.value.trim(),
        phone = driverPhone.value.trim(),
        role = selectedRole.value,
        status = selectedStatus.value,
    )
    val error = onSubmit(body)
    isSubmitting.value = false
    if (error != null) {
        submitError.value = error
    } else {
        onDismiss()
    }
}
