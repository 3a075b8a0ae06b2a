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
 * Shows the three fixed document rows. The same today and zone go to every row, so all expiry
 * states are measured against one date.
 */
@Composable
private fun DocumentsSection(
    data: ProfileData,
    wide: Boolean,
    interactive: Boolean,
    actions: ProfileActions,
    today: LocalDate,
    zone: ZoneId,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weight fills the spare width, which pushes the edit button to the end of the
            // row.
            NccSectionTitle(text = "Documenti", modifier = Modifier.weight(1f))
            // When the screen is not interactive the button is still drawn, but a tap does
            // nothing.
            NccSquareIconButton(
                icon = Icons.Outlined.Edit,
                onClick = { if (interactive) actions.onEditDocuments() },
                contentDescription = "Modifica documenti",
                testTag = "documents-edit",
            )
        }
        // Each row shows the document name plus its number and expiry state.
        NccGroup {
            item {
                DocumentRow(
                    icon = Icons.Filled.Description,
                    title = "Autorizzazione NCC",
                    number = data.nccAuthNumber,
                    expiryMillis = data.nccAuthExpiryValue,
                    wide = wide,
                    interactive = interactive,
                    actions = actions,
                    today = today,
                    zone = zone,
                )
            }
            item {
                DocumentRow(
                    icon = Icons.Filled.Badge,
                    title = "Patente di guida",
                    number = data.licenseNumber,
                    expiryMillis = data.licenseExpiryValue,
                    wide = wide,
                    interactive = interactive,
                    actions = actions,
                    today = today,
                    zone = zone,
                )
            }
            // Insurance passes no number, so this row never shows a document number.
            item {
                DocumentRow(
                    icon = Icons.Filled.Shield,
                    title = "Assicurazione",
                    number = null,
                    expiryMillis = data.insuranceExpiryValue,
                    wide = wide,
                    interactive = interactive,
                    actions = actions,
                    today = today,
                    zone = zone,
                )
            }
        }
    }
}

@Composable
private fun DocumentRow(
    icon: ImageVector,
    title: String,
    number: String?,
    expiryMillis: Long?,
    wide: Boolean,
    interactive: Boolean,
    actions: ProfileActions,
    today: LocalDate,
    zone: ZoneId,
) {
    // The day count, tone and chip text all come from this one value, so the chip and its colour
    // always agree.
    val daysToExpiry = expiryDays(expiryMillis, today, zone)
    val tone = docExpiryTone(daysToExpiry)
    // This is null only when no expiry is stored, and the subtitle branches below depend on that.
    val expiryMonth = expiryMillis?.let { formatExpiryMonth(it, zone) }
    val layout = nccLayout()
    // Expiry state chip, handed to the row content as a slot.
    val chip: @Composable () -> Unit = {
        NccPill(
            text = expiryChipText(daysToExpiry),
            tone = tone.chipTone(),
            icon = docExpiryIcon(tone),
        )
    }
    BoxWithConstraints {
        DocumentRowContent(
            wide = wide,
            layout = layout,
            icon = icon,
            tone = tone,
            title = title,
            number = number,
            expiryMonth = expiryMonth,
            actions = actions,
            interactive = interactive,
            chip = chip,
        )
    }
}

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
    NccListRow(
        iconBox = { NccIconBox(icon, size = 38.dp, contentDescription = title) },
        title = { BkText(title, style = BkStyle.BodyStrong) },
        subtitle = {
            // Non-compact layouts let the subtitle wrap onto a second line.
            val style = NccRowTextStyles(multiLineSubtitle = layout != NccLayoutClass.COMPACT)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The two branches cover null and non-null, so the subtitle always shows exactly
                // one status line.
                when {
                    expiryMonth != null -> BkText("Valido fino a $expiryMonth", style = style.trailing)
                    expiryMonth == null -> BkText("Conservato nell'app", style = style.style)
                }
                // When editing is off, a row with no expiry also shows a prompt to fill in the
                // date.
                if (!interactive && expiryMonth == null) BkText("Data da compilare", style = style.trailing)
            }
        },
        trailingMeta = {
            // Narrow layouts show the expiry date on a single line.
            if (!wide && expiryMonth != null) {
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
