/*
 * Sends the selected zone strings as a list. Because they come from a set, it has no duplicates,
 * and its order is the set's iteration order.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.SaveZonesBody
import it.selvitro.ncc.data.saveZones

internal suspend fun saveZonesSelection(
    api: NccApi,
    zonesSelected: MutableState<Set<String>>,
) {
    api.saveZones(SaveZonesBody(zones = zonesSelected.value.toList()))
}
