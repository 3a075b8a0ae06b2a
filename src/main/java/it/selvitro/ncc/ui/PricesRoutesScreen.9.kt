package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.RouteRow
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.NccRadius

// Card for one route: tile, title, prices, active toggle and approval pill,
// laid out for the current screen size.
@Composable
private fun PricingRow(
    row: RouteRow,
    busy: Boolean,
    onEdit: (() -> Unit)?,
    onToggle: () -> Unit,
) {
    val layout = nccLayout()
    val shape = RoundedCornerShape(NccRadius.tile)
    val clickable = onEdit != null
    // On a compact screen the row stacks: title on top, prices and toggle below.
    val compactRow = layout == NccLayoutClass.Compact
    // Only these two statuses show a pill. Any other value, including null, shows none.
    val needsApprovalPill = row.approvalStatus == "pending" || row.approvalStatus == "rejected"
    val padH = layout.pick(10.dp, 14.dp, 14.dp)
    val padV = layout.pick(10.dp, 10.dp, 9.dp)
    val indent = 42.dp
    // `clip` comes before `clickable` so the press ripple stays inside the rounded corners.
    // `clickable` comes before `padding` so the padded edge is tappable too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .then(if (clickable) Modifier.clickable(role = Role.Button, onClick = onEdit!!) else Modifier)
            .testTag("pricing-row")
            .padding(horizontal = padH, vertical = padV),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (compactRow) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RouteTile()
                RouteTitle(row, Modifier.weight(1f))
                RowChevron()
            }
            Row(
                modifier = Modifier.padding(start = indent),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PricingChip("Berlina", row.sedanNet)
                PricingChip("Minivan", row.minivanNet)
                // The weighted spacer pushes the toggle to the end of the row. Its 6.dp minimum
                // keeps a gap when the chips fill the width.
                Spacer(Modifier.weight(1f).widthIn(min = 6.dp))
                ActiveToggle(row.active, busy, onToggle)
            }
            if (needsApprovalPill) {
                Box(modifier = Modifier.padding(start = indent)) { ApprovalPill(row) }
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RouteTile()
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    RouteTitle(row)
                    // On wider layouts the pill sits under the title inside the weighted column,
                    // so it takes no width from the chips or the toggle.
                    if (needsApprovalPill) {
                        ApprovalPill(row)
                    }
                }
                PricingChip("Berlina", row.sedanNet)
                PricingChip("Minivan", row.minivanNet)
                ActiveToggle(row.active, busy, onToggle)
                RowChevron()
            }
        }
    }
}
