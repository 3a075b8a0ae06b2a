/*
 * Shows three hardcoded trips as a vertical timeline inside a Column padded 20 dp, each
 * NccTimelineRow pairing a time and accent color with an NccCard route.
 */
package it.selvitro.core.design.v2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor

@Composable
fun NccTimelineSchedule() {
    Column(Modifier.padding(20.dp)) {
        // Only this row sets isFirst and only the last sets isLast, so reordering or adding rows
        // means moving these flags by hand.
        NccTimelineRow(
            time = "14:30",
            accent = BkColor.faint,
            isFirst = true,
            gap = 10.dp
        ) {
            NccCard { Text("Sorrento \u2192 Positano") }
        }
        // Only this middle row uses the azure accent.
        NccTimelineRow(
            time = "18:30",
            accent = BkColor.azure,
            isFirst = false,
            gap = 10.dp
        ) {
            NccCard { Text("Napoli Capodichino \u2192 Amalfi") }
        }
        // No gap is passed here, so NccTimelineRow's own default applies.
        NccTimelineRow(
            time = "22:30",
            accent = BkColor.faint,
            isFirst = false,
            isLast = true
        ) {
            NccCard { Text("Porto di Amalfi \u2192 Ravello") }
        }
    }
}
