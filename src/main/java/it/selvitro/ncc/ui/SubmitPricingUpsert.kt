/*
 * Sends the pricing form by flagging submission, clearing any earlier error, building an upsert
 * body from the current field values, awaiting onSubmit, then ending submission and showing a
 * returned error.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.PricingUpsertBody

/** Invia il modulo prezzi; mostra l'errore restituito da [onSubmit], se presente. */
internal suspend fun submitPricingUpsert(
    onSubmit: suspend (PricingUpsertBody) -> String?,
    isNewRoute: Boolean,
    isSubmitting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    fromSlug: MutableState<String>,
    toSlug: MutableState<String>,
    sedanNet: MutableState<String>,
    minivanNet: MutableState<String>,
    alsoReturn: MutableState<Boolean>,
) {
    isSubmitting.value = true
    // Cleared before the call, so an error from a previous attempt does not remain after a
    // successful one.
    errorMessage.value = null
    val body = pricingUpsertBody(
        fromSlug.value,
        toSlug.value,
        sedanNet.value,
        minivanNet.value,
        alsoReturn.value,
        isNewRoute,
    )
    val err = onSubmit(body)
    isSubmitting.value = false
    // A null result means success and leaves the message cleared.
    if (err != null) errorMessage.value = err
}
