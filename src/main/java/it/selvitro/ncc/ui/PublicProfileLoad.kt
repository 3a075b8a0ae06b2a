/*
 * Suspending pass-through for loading the public profile screen: it takes the api and the screen's
 * state holders and hands each one, unchanged and in the same order, to publicProfileScreenLoad,
 * so it must be called from a coroutine.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.PublicProfileData

internal suspend fun publicProfileLoad(
    isLoading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    api: NccApi,
    profile: MutableState<PublicProfileData?>,
    businessName: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    bio: MutableState<String>,
    avatarUrl: MutableState<String?>,
    vatNumber: MutableState<String>,
    companyCity: MutableState<String>,
    nccAuthNumber: MutableState<String>,
    nccAuthExpiry: MutableState<String>,
    licenseNumber: MutableState<String>,
    licenseExpiry: MutableState<String>,
    insuranceExpiry: MutableState<String>,
) {
    // Most arguments are MutableState<String>, so a swapped position still compiles but fills the
    // wrong field; email comes before bio here but after avatarUrl in the save wrappers.
    publicProfileScreenLoad(isLoading, loadFailed, api, profile, businessName, phone, email, bio, avatarUrl, vatNumber, companyCity, nccAuthNumber, nccAuthExpiry, licenseNumber, licenseExpiry, insuranceExpiry)
}
