package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout

/** Circular icon button with a tinted border. */
@Composable
private fun CircleIconButton(
    icon: ImageVector,
    tint: Color,
    label: String,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val nlc = nccLayout()
    // One of three diameters chosen by the layout, and the icon below scales with it.
    val sz = nlc.pick(36.dp, 38.dp, 40.dp)

    // The clip comes before clickable so the press ripple stays inside the circle rather than
    // filling the square bounds.
    Box(
        Modifier
            .size(sz)
            .clip(CircleShape)
            .background(Color.White, CircleShape)
            .border(1.dp, tint.copy(alpha = 0.7f), CircleShape)
            .clickable(enabled = enabled, onClickLabel = label, role = Role.Button, onClick = onClick)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes 46% of the diameter, so a 40.dp button gets an 18.4.dp icon. The label is
        // set both here and as onClickLabel.
        Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(sz * 0.46f))
    }
}

/** A neutral, non-interactive row used for empty states. */
@Composable
private fun EmptyRow(text: String) {
    val nlc = nccLayout()
    NccText(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = nlc.pick(14.dp, 16.dp, 18.dp), vertical = 14.dp),
        style = nccFont(NccFont.Style.Meta, BkColor.muted),
    )
}

/** Account deletion and logout actions of the profile screen. */
@Composable
private fun LogoutSection(interactive: Boolean, actions: ProfileActions) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // "Elimina account" sits alongside Esci in this destructive section.
        NccGroup {
            item {
                // Non-interactive mode turns this row off by passing no handler. The logout button
                // below does the same through its interactive flag, so any new gating must update
                // both.
                NccListRow(
                    leading = NccLeading.BareIcon(NccIcons.trash, BkColor.danger),
                    title = "Elimina account",
                    showChevron = true,
                    titleColor = BkColor.danger,
                    onClick = if (interactive) actions.onDeleteAccount else null,
                    modifier = Modifier.testTag("profile-delete-account"),
                )
            }
        }
        NccButton(
            text = "Esci",
            onClick = actions.onLogout,
            style = NccButtonStyle.DestructiveOutline,
            leadingIcon = Icons.AutoMirrored.Filled.Logout,
            interactive = interactive,
            testTag = "profile-logout",
        )
    }
}
