/*
 * Holds the state behind a public profile screen: load and error flags, the fetched profile, one
 * text state per editable profile field, and dialog, query, toast, sheet and reviews states. On
 * first composition a LaunchedEffect calls load, which fetches the profile through the API and
 * copies it into the field states, or sets the error flag if the fetch throws.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.PublicProfileData
import it.selvitro.ncc.data.ReviewsSummary
import it.selvitro.ncc.data.publicProfile

@Composable
fun PublicProfileScreen(
    api: NccApi,
    bottomNav: NccBottomNav = NccBottomNav(),
) {
    // Starts true so the screen counts as loading before the effect has run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf(false) }
    val profile = remember { mutableStateOf<PublicProfileData?>(null) }

    val showDialog = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    val businessName = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val avatarUrl = remember { mutableStateOf<String?>(null) }
    val vatNumber = remember { mutableStateOf("") }
    val companyCity = remember { mutableStateOf("") }
    val nccAuthNumber = remember { mutableStateOf("") }
    val nccAuthExpiry = remember { mutableStateOf<String?>(null) }
    val licenseNumber = remember { mutableStateOf("") }
    val licenseExpiry = remember { mutableStateOf<String?>(null) }
    val insuranceExpiry = remember { mutableStateOf<String?>(null) }

    // Fetches the profile and copies its fields into the editable states;
    // missing text fields become empty, the avatar and expiry dates stay null.
    suspend fun load() {
        // Both flags are reset first, so calling load again clears an earlier error.
        loading.value = true
        error.value = false
        // runCatching turns anything the fetch throws into the failure branch instead of letting
        // it escape the coroutine.
        runCatching { api.publicProfile() }
            .onSuccess {
                profile.value = it
                businessName.value = it.businessName ?: ""
                phone.value = it.phone ?: ""
                email.value = it.email ?: ""
                bio.value = it.bio ?: ""
                avatarUrl.value = it.avatarUrl
                vatNumber.value = it.vatNumber ?: ""
                companyCity.value = it.companyCity ?: ""
                nccAuthNumber.value = it.nccAuthNumber ?: ""
                nccAuthExpiry.value = it.nccAuthExpiry
                licenseNumber.value = it.licenseNumber ?: ""
                licenseExpiry.value = it.licenseExpiry
                insuranceExpiry.value = it.insuranceExpiry
            }
            .onFailure { error.value = true }
        // Runs after either branch, so loading ends false on success and on failure alike.
        loading.value = false
    }

    // The Unit key makes the fetch start once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // Like the states above, these survive recomposition through remember; nothing shown here
    // assigns them.
    val showSheet = remember { mutableStateOf(false) }
    val reviews = remember { mutableStateOf<ReviewsSummary?>(null) }
}
