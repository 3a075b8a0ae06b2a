package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ListAlt
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccFitText
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccRadius
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

// Batch summary labels and the preview button: stacked on compact layouts,
// side by side with a list icon on wider ones.
@Composable
private fun BottomBar(plan: BatchPlan, enabled: Boolean, onPreview: () -> Unit) {
    val nlc = nccLayout()
    // Both pieces are lambdas taking a Modifier so the same content serves both layouts, each
    // caller passing its own sizing.
    val summary: @Composable (Modifier) -> Unit = { modifier ->
        Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            NccFitText(
                batchNewPairsLabel(plan.newPairs.size),
                nccTextStyle(NccFont.size(NccFont.Style.Body, nlc), FontWeight.Bold, BkColor.ink),
                minScale = 0.85f,
            )
            // The skipped label appears only when at least one item was skipped; zero shows just
            // the new-pairs count.
            if (plan.skipped > 0) {
                NccFitText(
                    batchSkippedLabel(plan.skipped),
                    nccTextStyle(NccFont.size(NccFont.Style.Body, nlc) - 1, FontWeight.Medium, BkColor.muted),
                    minScale = 0.85f,
                )
            }
        }
    }
    val previewButton: @Composable (Modifier) -> Unit = { modifier ->
        NccButton(
            "Anteprima e conferma", onPreview, NccButtonStyle.Navy, modifier, Icons.Outlined.Visibility,
            enabled = enabled, testTag = "batch-preview",
        )
    }
    if (nlc == NccLayoutClass.Compact) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            summary(Modifier)
            previewButton(Modifier)
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Box(
                modifier = Modifier.size(44.dp).background(BkColor.azure.copy(alpha = 0.08f), RoundedCornerShape(NccRadius.tile)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Outlined.ListAlt, null, tint = BkColor.azure, modifier = Modifier.size(22.dp)) }
            // Weight gives the summary whatever width the icon and the fixed-width button leave,
            // so long labels shrink, down to 85%, instead of pushing the button.
            summary(Modifier.weight(1f))
            previewButton(Modifier.width(nlc.pick(320.dp, 320.dp, 380.dp, 420.dp)))
        }
    }
}
