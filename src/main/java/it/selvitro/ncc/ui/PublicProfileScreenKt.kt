/*
 * Saves the public profile by packing the current values of the shared form state into a request
 * body for updatePublicProfile, then writing the outcome back into that same state. On success it
 * shows a toast and calls load to refill the profile and fields, while on failure it only sets
 * errorMessage.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.PublicProfileData
import it.selvitro.ncc.data.updatePublicProfile

private suspend fun save(
    emailChanged: Boolean,
    saving: MutableState<Boolean>, errorMessage: MutableState<String?>, api: NccApi,
    displayName: MutableState<String>, fullName: MutableState<String>,
    phone: MutableState<String>, address: MutableState<String>,
    email: MutableState<String>,
    city: MutableState<String>, province: MutableState<String>,
    billingName: MutableState<String>, billingAddress: MutableState<String>,
    billingCity: MutableState<String>, billingProvince: MutableState<String>,
    billingCf: MutableState<String>,
    toast: MutableState<BkToastData?>, loading: MutableState<Boolean>,
    editing: MutableState<Boolean>, profile: MutableState<PublicProfileData?>,
) {
    saving.value = true
    // Clearing the old error first means a failed retry shows only its own message.
    errorMessage.value = null
    // runCatching turns any exception from building or sending the body into a Result instead of
    // letting it leave the function.
    val result = runCatching {
        updatePublicProfile(
            api = api,
            body = buildPublicProfileBody(
                displayName.value,
                fullName.value,
                phone.value,
                address.value,
                // The email is only sent when it has been changed
                if (emailChanged) email.value else null,
                city.value,
                province.value,
                billingName.value,
                billingAddress.value,
                billingCity.value,
                billingProvince.value,
                billingCf.value,
            ),
        )
    }
    result.onSuccess {
        toast.value = BkToastData(
            if (emailChanged) "Profilo salvato — nuova email attiva" else "Profilo salvato",
            BkChipTone.Ok,
        )
        // load runs before saving is reset, so saving stays true until load returns.
        load(loading, editing, api, profile, displayName, fullName, email, phone,
            address, city, province, billingName, billingAddress, billingCity,
            billingProvince, billingCf)
    }
    result.onFailure { e ->
        errorMessage.value = e.message ?: "Salvataggio non riuscito"
    }
    saving.value = false
}
