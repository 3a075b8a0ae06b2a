/*
 * Renders the public profile form's footer from state holders owned by the caller. The footer is
 * an optional danger notice taken from errorMessage and a save button. A press with validation
 * errors only sets showErrors. Otherwise it launches savePublicProfile in the given scope and
 * passes it the form's MutableState holders.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.PublicProfileData
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the public profile form: an error notice and the save button.
@Composable
internal fun PublicProfileScreenContent(
    hasErrors: Boolean,
    scope: CoroutineScope,
    api: NccApi,
    errorMessage: MutableState<String?>,
    showErrors: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    name: MutableState<String>,
    errors: MutableState<Map<String, String>>,
    bio: MutableState<String>,
    specialties: MutableState<String>,
    sports: MutableState<String>,
    profession: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    zoomLink: MutableState<String>,
    bookingUrl: MutableState<String>,
    availabilityNotes: MutableState<String>,
    isWeb: MutableState<Boolean>,
    savedNotice: MutableState<String?>,
    subscriptionStatus: MutableState<String?>,
    subscriptionUrl: MutableState<String?>,
    profile: MutableState<PublicProfileData?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // Copying the value into a local lets Kotlin smart-cast it to non-null, which a
        // MutableState property read does not allow.
        val errorText = errorMessage.value
        if (errorText != null) {
            NccNotice(NccNoticeTone.Danger, icon = Icons.Filled.Error, text = errorText)
        }
        // The button is enabled only when all three hold: the trimmed name is non-empty, no save
        // is running and the profile is loaded. A name of "  " trims to empty and disables it, and
        // so does a null profile.
        NccButton(
            "Salva profilo",
            {
                // With validation errors only reveal them; otherwise start saving.
                if (hasErrors) {
                    // Repeated presses while errors remain just keep this true.
                    showErrors.value = true
                } else {
                    // The click handler returns at once, and the save runs as a coroutine in the
                    // caller's scope.
                    scope.launch {
                        // Many of these arguments share the type MutableState<String>, so swapping
                        // two of them would still compile. The order must match
                        // savePublicProfile's parameters.
                        savePublicProfile(
                            hasErrors, isSaving, errorMessage, api, name, errors, bio, specialties, sports,
                            profession, phone, email, zoomLink, bookingUrl, availabilityNotes, isWeb,
                            savedNotice, subscriptionStatus, subscriptionUrl, profile
                        )
                    }
                }
            },
            NccButtonStyle.Navy,
            icon = Icons.Outlined.SaveAlt,
            loading = isSaving.value,
            enabled = name.value.trim().isNotEmpty() && !isSaving.value && profile.value != null,
            testTag = "profile-save"
        )
    }
}
