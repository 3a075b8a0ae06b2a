/*
 * Same parameters and the same single call as publicProfileSaveAction, so both wrappers end in
 * publicProfileScreenSave with identical arguments; an edit to one does not carry over to the
 * other.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.PublicProfileData

internal suspend fun publicProfileSaveBlock(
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
    // Keep this argument list in step with publicProfileSaveAction; the two hold the same order
    // and differ only in name.
    publicProfileScreenSave(emailChanged, isSaving, errorMessage, api, businessName, phone, bio, avatarUrl, email, vatNumber, companyCity, nccAuthNumber, nccAuthExpiry, licenseNumber, licenseExpiry, insuranceExpiry, toast, isLoading, loadFailed, profile)
}
