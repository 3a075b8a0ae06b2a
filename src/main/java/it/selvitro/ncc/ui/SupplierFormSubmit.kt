/*
 * Builds a SupplierUpsertBody from the supplier form's states and passes it to onSubmit. It then
 * shows the returned error or calls onDismiss.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.SupplierUpsertBody

internal suspend fun submitSupplierForm(
    onSubmit: suspend (SupplierUpsertBody) -> String?,
    onDismiss: () -> Unit,
    isSubmitting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    name: MutableState<String>,
    contact: MutableState<String>,
    notes: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    iban: MutableState<String>,
    terms: MutableState<String>,
    photoUrl: MutableState<String?>,
    archived: MutableState<Boolean>,
) {
    // The flag is set and any stale error is cleared before the suspending call.
    isSubmitting.value = true
    errorMessage.value = null
    // The name is trimmed and kept even if blank. The other text fields go through
    // anagraficaTrimOrNull, and photoUrl and archived are passed unchanged.
    val body = SupplierUpsertBody(
        name = name.value.trim(),
        contact = anagraficaTrimOrNull(contact.value),
        notes = anagraficaTrimOrNull(notes.value),
        phone = anagraficaTrimOrNull(phone.value),
        email = anagraficaTrimOrNull(email.value),
        iban = anagraficaTrimOrNull(iban.value),
        paymentTermsDays = parsePaymentTerms(terms.value),
        photoUrl = photoUrl.value,
        archived = archived.value,
    )
    // A null result means success, and a non-null result is the message to show.
    val err = onSubmit(body)
    isSubmitting.value = false
    if (err != null) errorMessage.value = err else onDismiss()
}
