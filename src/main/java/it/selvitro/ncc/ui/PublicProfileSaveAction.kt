/*
 * Suspending pass-through for saving the public profile: it forwards emailChanged, the api, the
 * edited field holders, the toast, error and saving holders, and the load-state holders to
 * publicProfileScreenSave in the order it receives them.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.PublicProfileData

/**
 * emailChanged is a plain Boolean rather than state, so its value is fixed at call time.
 */
internal suspend fun publicProfileSaveAction(
    emailChanged: Boolean,
    isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    api: NccApi,
    businessName: MutableState<String>,
    phone: MutableState<String>,
    bio: MutableState<String>,
    avatarUrl: MutableState<String?>,
    email: MutableState<String>,
    vatNumber: MutableState<String>,
    companyCity: MutableState<String>,
    nccAuthNumber: MutableState<String>,
    nccAuthExpiry: MutableState<String>,
    licenseNumber: MutableState<String>,
    licenseExpiry: MutableState<String>,
    insuranceExpiry: MutableState<String>,
    toast: MutableState<BkToastData?>,
    isLoading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    profile: MutableState<PublicProfileData?>,
) {
    // Positional order must match publicProfileScreenSave exactly, because the many
    // MutableState<String> arguments let a swap compile silently.
    publicProfileScreenSave(emailChanged, isSaving, errorMessage, api, businessName, phone, bio, avatarUrl, email, vatNumber, companyCity, nccAuthNumber, nccAuthExpiry, licenseNumber, licenseExpiry, insuranceExpiry, toast, isLoading, loadFailed, profile)
}
