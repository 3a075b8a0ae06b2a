package it.selvitro.ncc.ui

import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.ProfileData

/** Carica il profilo per ProfileScreen. */
internal suspend fun LoadProfileInternal(api: NccApi): ProfileData {
    // Errors from the call propagate to the caller.
    return api.profile()
}
