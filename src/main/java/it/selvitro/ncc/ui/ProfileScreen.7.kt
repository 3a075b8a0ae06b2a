/*
 * Draws one document row for the profile: an icon, the title, an expiry or storage note, an
 * optional chip, and a click that opens document editing only while editing is enabled.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.ProfileData
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccSquareIconButton
import it.selvitro.ncc.design.nccLayout
import java.time.LocalDate
import java.time.ZoneId

/**
 * Each layout slot is filled from the parameters except the chip, which the caller passes in
 * whole. The test tag is "doc-" followed by the title, so two rows with the same title share one
 * tag.
 */
@Composable
private fun DocumentRowContent(
    wide: Boolean,
    layout: NccLayoutClass,
    icon: ImageVector,
    tone: DocExpiryTone,
    title: String,
    number: String?,
    expiryMonth: String?,
    actions: ProfileActions,
    interactive: Boolean,
    chip: @Composable (() -> Unit),
) {
    // The title also serves as the icon's content description, so accessibility services read the
    // document name for the icon.
    NccListRow(
        iconBox = { NccIconBox(icon, size = 38.dp, contentDescription = title) },
        title = { BkText(title, style = BkStyle.BodyStrong) },
        subtitle = {
            // Non-compact layouts let the subtitle wrap onto a second line.
            val style = NccRowTextStyles(multiLineSubtitle = layout != NccLayoutClass.COMPACT)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The two branches cover every value of expiryMonth. A month value m gives "Valido
                // fino a m" in the trailing style, while null falls back to the storage note in
                // the base style.
                when {
                    expiryMonth != null -> BkText("Valido fino a $expiryMonth", style = style.trailing)
                    expiryMonth == null -> BkText("Conservato nell'app", style = style.style)
                }
                // When editing is on, a row with no expiry also shows a prompt to fill in the
                // date.
                if (interactive && expiryMonth == null) BkText("Data da compilare", style = style.trailing)
            }
        },
        trailingMeta = {
            // Narrow layouts show the expiry date on a single line.
            if (!wide && expiryMonth != null) {
                // Wide layouts leave this slot empty, and a null month leaves it empty at any
                // width.
                BkText("Valido fino a $expiryMonth", style = BkStyle.Meta, maxLines = 1)
            }
        },
        chip = chip,
        showDisclosure = false,
        onClick = { if (interactive) actions.onEditDocuments() },
        contentPadding = rowPadding(wide),
        modifier = Modifier.testTag("doc-$title"),
    )
}
