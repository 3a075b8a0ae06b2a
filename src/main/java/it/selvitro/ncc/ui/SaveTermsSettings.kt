/*
 * Sends the booking terms in one API call, turning the text fields into integers and trimming the
 * night-window strings.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.SaveTermsBody
import it.selvitro.ncc.data.saveTerms

internal suspend fun saveTermsSettings(
    api: NccApi,
    autoAcceptHours: MutableState<String>,
    cancelHours: MutableState<String>,
    nightPct: MutableState<String>,
    nightStart: MutableState<String>,
    nightEnd: MutableState<String>,
) {
    api.saveTerms(
        SaveTermsBody(
            autoAcceptHours = settingsIntOr(autoAcceptHours.value, 72),
            cancellationFreeHours = settingsIntOr(cancelHours.value, 24),
            nightSurchargePct = settingsIntOr(nightPct.value, 20),
            nightSurchargeStart = nightStart.value.trim(),
            nightSurchargeEnd = nightEnd.value.trim(),
        ),
    )
}
