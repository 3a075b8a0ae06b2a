/*
 * Reads the current radar state and sends it to the API as one SaveRadarBody, in a single suspend
 * call.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.SaveRadarBody
import it.selvitro.ncc.data.saveRadar

internal suspend fun saveRadarSettings(
    api: NccApi,
    radarEnabled: MutableState<Boolean>,
    radarBaseSlug: MutableState<String>,
    radarBuffer: MutableState<Int>,
) {
    api.saveRadar(
        SaveRadarBody(
            enabled = radarEnabled.value,
            // The base location is only sent while the radar is enabled
            baseSlug = if (radarEnabled.value) radarBaseSlug.value else null,
            bufferMin = radarBuffer.value,
        ),
    )
}
