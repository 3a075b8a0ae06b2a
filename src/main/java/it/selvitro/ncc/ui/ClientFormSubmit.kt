/*
 * Collects the client form's states into a ClientUpsertBody and passes it to a caller-supplied
 * suspend callback, whose non-null result is taken as an error message.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState

import it.selvitro.ncc.data.ClientUpsertBody

/** Invia il modulo al backend; in caso di errore lo mostra, altrimenti chiude il foglio. */
private suspend fun submit(
    onSubmit: suspend (ClientUpsertBody) -> String?,
    onDismiss: () -> Unit,
    isSubmitting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    name: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    notes: MutableState<String>,
    photoUrl: MutableState<String?>,
    archived: MutableState<Boolean>,
) {
    isSubmitting.value = true
    // Clears any earlier message before the call, so an old error does not stay visible while
    // submitting.
    errorMessage.value = null
    // Only the name is trimmed directly; phone, email and notes go through anagraficaTrimOrNull,
    // while photoUrl and archived pass unchanged.
    val body = ClientUpsertBody(
        name = name.value.trim(),
        phone = anagraficaTrimOrNull(phone.value),
        email = anagraficaTrimOrNull(email.value),
        notes = anagraficaTrimOrNull(notes.value),
        photoUrl = photoUrl.value,
        archived = archived.value,
    )
    val error = onSubmit(body)
    // Reset before the result is checked, so the flag drops on both the error and the success
    // path.
    isSubmitting.value = false
    if (error != null) errorMessage.value = error else onDismiss()
}
