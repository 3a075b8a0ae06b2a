/*
 * Draws a live ride as a vertical list of rows that NccLiveRules.track builds for the
 * caller-supplied instant. Each row's state picks its icon through trackIcon and its tint through
 * trackColor. Below the rows, up to three pills can follow, driven by the ride's phase, late
 * minutes and escalation target.
 */
package it.selvitro.ncc.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.model.RideLive
import java.time.Instant

/**
 * Track della corsa. Ogni riga mostra icona e colore dello stato, etichetta e valore.
 * Sotto al track le pill di mancata presentazione, di ritardo e di escalation.
 */
@Composable
fun NccLiveTrack(live: RideLive, now: Instant, modifier: Modifier = Modifier) {
    // The layout-dependent font sizes are read once per composition: body for row labels, meta for
    // row values.
    val nlc = nccLayout()
    val body = NccFont.size(NccFont.Style.Body, nlc)
    val meta = NccFont.size(NccFont.Style.Meta, nlc)
    Column(
        modifier = modifier.testTag("ncc-live-track"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Rows are derived from the now passed in rather than from a clock read here, so states
        // change only when a recomposition passes a new instant.
        NccLiveRules.track(live, now).forEach { row ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    imageVector = trackIcon(row.state),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = trackColor(row.state),
                )
                NccText(row.label, style = nccTextStyle(body, color = BkColor.ink))
                // The weighted spacer takes the leftover row width, pushing the value to the
                // trailing edge.
                Spacer(Modifier.weight(1f).width(0.dp))
                // Values stay on one unwrapped monospace line. Future rows use muted here instead
                // of their faint state tint, so the value reads darker than its icon.
                NccText(
                    row.value,
                    softWrap = false,
                    maxLines = 1,
                    style = nccTextStyle(
                        meta,
                        FontWeight.SemiBold,
                        color = if (row.state == NccLiveRules.TrackRow.State.Future) BkColor.muted else trackColor(row.state),
                        mono = true,
                    ),
                )
            }
        }
        // The pill appears only when phase equals exactly "no_show".
        if (live.phase == "no_show") {
            NccPill(NccPillSpec("Non presentato", BkChipTone.Danger, NccPillIcon.PersonX))
        }
        // When latePill returns null, no pill is drawn. The test tag lets UI tests find the pill
        // when it is present.
        NccServiceRules.latePill(live.lateMinutes)?.let { NccPill(it, Modifier.testTag("ncc-late-pill")) }
        // A null escalated shows nothing. "admin" gets the SelviTro text, and any other value gets
        // the owner text.
        live.escalated?.let {
            NccPill(NccPillSpec(if (it == "admin") "SelviTro avvisato" else "Titolare avvisato", BkChipTone.Danger, NccPillIcon.Warning))
        }
    }
}

/**
 * Both whens cover every state with no else branch, so adding a state won't compile until both
 * mappings handle it.
 */
private fun trackIcon(state: NccLiveRules.TrackRow.State): ImageVector = when (state) {
    NccLiveRules.TrackRow.State.Done -> Icons.Filled.CheckCircle
    NccLiveRules.TrackRow.State.Current -> Icons.Filled.RadioButtonChecked
    NccLiveRules.TrackRow.State.Overdue -> Icons.Filled.Error
    NccLiveRules.TrackRow.State.Passed -> Icons.Outlined.RemoveCircleOutline
    NccLiveRules.TrackRow.State.Future -> Icons.Outlined.RadioButtonUnchecked
}

private fun trackColor(state: NccLiveRules.TrackRow.State): Color = when (state) {
    NccLiveRules.TrackRow.State.Done -> BkColor.ok
    NccLiveRules.TrackRow.State.Current -> BkColor.azure
    NccLiveRules.TrackRow.State.Overdue -> BkColor.danger
    NccLiveRules.TrackRow.State.Passed -> BkColor.muted
    NccLiveRules.TrackRow.State.Future -> BkColor.faint
}
