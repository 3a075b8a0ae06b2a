package it.selvitro.ncc.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccCheckState
import it.selvitro.ncc.design.NccCheckboxMark
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

// Price section of the batch pricing screen: the sedan and minivan net fields (side by side on
// compact layouts, stacked otherwise), a checkbox that says whether the price also applies to
// the return trip, and an info notice.
@Composable
private fun PriceSection(
    sedanNet: String,
    minivanNet: String,
    alsoReturn: Boolean,
    onSedan: (String) -> Unit,
    onMinivan: (String) -> Unit,
    onToggleReturn: () -> Unit,
) {
    // The layout class is read once so card padding, field arrangement and body font size always
    // agree.
    val layout = nccLayout()
    NccCard(padding = NccDims.cardPadding(layout)) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                StepBadge("3")
                NccText("Prezzo unico del gruppo", style = nccFont(NccFont.Style.CardTitle, BkColor.ink))
            }
            // Each field gets weight(1f), so the row splits its width evenly between sedan and
            // minivan. Top alignment keeps both labels level even when one field ends up taller.
            if (layout == NccLayoutClass.Compact) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Values pass through as raw strings; nothing here parses or checks them.
                    NetField("Netto berlina (1–3 pax)", "Es. 120", sedanNet, onSedan, Modifier.weight(1f))
                    NetField("Netto minivan (4–8 pax)", "Es. 150", minivanNet, onMinivan, Modifier.weight(1f))
                }
            } else {
                NetField("Netto berlina (1–3 pax)", "Es. 120", sedanNet, onSedan)
                NetField("Netto minivan (4–8 pax)", "Es. 150", minivanNet, onMinivan)
            }
            // Checkbox "vale anche per il ritorno".
            Row(
                Modifier.heightIn(min = 36.dp).clickable(
                    role = Role.Checkbox, onClick = onToggleReturn,
                ).semantics { selected = alsoReturn }.testTag("batch-also-return"),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                // The whole row is the click target, declared as a checkbox for accessibility. The
                // mark only draws alsoReturn and holds no state of its own, so it changes only
                // when the caller flips the flag in response to onToggleReturn.
                NccCheckboxMark(if (alsoReturn) NccCheckState.On else NccCheckState.Off)
                NccText("Vale anche per il ritorno", style = nccTextStyle(
                    NccFont.size(NccFont.Style.Body, layout), FontWeight.Medium, BkColor.ink,
                ))
            }
            NccNotice(
                NccNoticeTone.Info,
                icon = Icons.Outlined.Info,
                message = "Le tratte vanno in approvazione: nessun prezzo già online cambia.",
            )
        }
    }
}
