package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.LatLng
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.FleetPosition
import it.selvitro.ncc.data.FleetRide
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLiveRules
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

@Composable
private fun EtaRow(
    ride: FleetRide,
    etaMs: Long,
    etaIsPickup: Boolean,
    modifier: Modifier = Modifier,
) {
    val nlc = nccLayout()
    // Il ritardo si valuta solo per l'ETA al ritiro, rispetto all'orario programmato.
    val scheduledMs = if (etaIsPickup) ride.pickupToday else null
    // scheduledMs is null for a non-pickup ETA, so there is no schedule to measure lateness
    // against.
    val late = fleetEtaLate(etaMs, scheduledMs)
    val inRoute = NccLiveRules.warns(ride.live)
    // ambra = in ritardo, grigio = avvisi live, verde = nei tempi.
    val accent = when {
        late -> BkColor.amber
        inRoute -> BkColor.muted
        else -> BkColor.ok
    }
    // Must keep the same branch order as the accent above, so the icon and the verdict text always
    // share one state. A late ride with live warnings shows as late in both.
    val verdictColor = when {
        late -> NccColor.amberText
        inRoute -> BkColor.muted
        else -> NccColor.okInk
    }
    val (clock, verdict) = fleetEtaParts(etaMs, scheduledMs, etaIsPickup, liveWarns = inRoute)
    // One point above the standard Meta size.
    val meta = NccFont.size(NccFont.Style.Meta, nlc) + 1
    Row(
        modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The fixed 26dp slot keeps every row's text starting at the same x, whatever the icon
        // size.
        Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) {
            // The icon is 4 points larger than body text, e.g. body 14 gives 18dp.
            Icon(NccIcons.clock, null, Modifier.size((NccFont.size(NccFont.Style.Body, nlc) + 4).dp), accent)
        }
        // ora (se presente) + verdetto.
        NccText(
            buildAnnotatedString {
                // With no clock the verdict stands alone and the " · " separator is dropped too.
                if (clock != null) {
                    withStyle(SpanStyle(color = BkColor.ink, fontWeight = FontWeight.Medium)) { append(clock) }
                    withStyle(SpanStyle(color = BkColor.faint)) { append(" · ") }
                }
                withStyle(SpanStyle(color = verdictColor, fontWeight = FontWeight.SemiBold)) { append(verdict) }
            },
            style = nccTextStyle(meta),
        )
    }
}

private fun setPositions(state: MutableState<List<FleetPosition>?>, value: List<FleetPosition>?) {
    state.value = value
}

private fun setCount(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setListLabel(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRoute(state: MutableState<List<LatLng>?>, value: List<LatLng>?) {
    state.value = value
}

private fun setCameraFocus(state: MutableState<LatLng?>, value: LatLng?) {
    state.value = value
}

private fun setTimeToken(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

/** Rifocalizza la mappa sui marker solo se nessun veicolo è selezionato
 *  e l'elenco non è vuoto.
 */
fun shouldRefitCamera(hasSelection: Boolean, isEmpty: Boolean): Boolean =
    !hasSelection && !isEmpty
