package it.selvitro.ncc.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor

/**
 * Form-field component: an uppercase label over an outlined white box.
 * In prominent form (any non-compact layout) the label, the content text
 * and the box height grow with the layout.
 */
@Composable
fun NccFieldBox(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val layout = nccLayout()
    // Prominent sizing needs both the composition flag and a non-compact layout; a Compact layout
    // always gets the fixed 12/16/52 sizes even when the flag is set.
    val prominent = LocalNccProminentForm.current && layout != NccLayoutClass.Compact
    val shape = RoundedCornerShape(NccRadius.tile)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (prominent) 8.dp else 6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The label is uppercased at display time, so callers pass it in normal case.
        NccText(
            text = label.uppercase(),
            style = nccTextStyle(
                if (prominent) layout.pick(12f, 13f, 13.5f, 14f) else 12f,
                FontWeight.Bold,
                BkColor.muted,
                letterSpacing = 0.8f,
            ),
        )
        ProvideTextStyle(
            nccTextStyle(
                if (prominent) NccSize.prominentText(layout) else 16f,
                color = BkColor.ink,
            ),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = if (prominent) NccSize.prominentControl(layout) else 52.dp)
                    .background(Color.White, shape)
                    .border(1.dp, BkColor.line2, shape)
                    .padding(horizontal = if (prominent) 18.dp else 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) { content() }
        }
    }
}

/**
 * A picker-backed field: a [NccFieldBox] that opens a popup menu anchored to
 * the field when tapped. The [menu] composable receives the popup's dismiss
 * callback, so call it from any item click and the popup closes itself.
 */
@Composable
fun NccPickerField(
    label: String,
    selectionLabel: String,
    modifier: Modifier = Modifier,
    menu: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // The outer Box is the anchor for DropdownMenu, so the popup opens at the field's top-start
    // corner rather than at the tap point.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        NccFieldBox(
            label = label,
            modifier = Modifier.clickable(role = Role.DropdownList) { expanded = true },
        ) {
            // This Row repeats the 52dp minimum so the tap area keeps that height even when the
            // field box grows with a larger prominent control size.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NccText(
                    text = selectionLabel,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = nccTextStyle(16f, FontWeight.SemiBold, BkColor.ink),
                )
                Icon(
                    imageVector = NccIcons.chevronUpDown,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = BkColor.faint,
                )
            }
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Passing a lambda that clears expanded lets any menu item close the popup by calling
            // dismiss; outside taps and back presses close it through onDismissRequest instead.
            menu { expanded = false }
        }
    }
}

/** NCC stepper: a dot track connecting the labels of every step. */
@Composable
fun NccStepper(
    stepLabels: List<String>,
    activeIndex: Int,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Track + dots
        Row(verticalAlignment = Alignment.CenterVertically) {
            for (idx in stepLabels.indices) {
                StepDot(idx, activeIndex)
                // A connector follows every dot except the last, so n labels give n dots and n-1
                // weighted segments; an empty list draws nothing and a single label draws one dot
                // with no track.
                if (idx < stepLabels.lastIndex) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(2.dp)
                            .background(if (idx < activeIndex) BkColor.azure else BkColor.line),
                    )
                }
            }
        }
        // Labels under each dot
        Row(verticalAlignment = Alignment.Top) {
            // Each label takes an equal weight, so labels split the width evenly and line up with
            // the dots only approximately, since the dot row spends fixed 28dp per dot.
            stepLabels.forEachIndexed { idx, label ->
                val current = idx == activeIndex
                NccText(
                    text = label,
                    modifier = Modifier.weight(1f),
                    textAlign = when (idx) {
                        // The first and last labels hug the edges to sit under the end dots; a
                        // single label matches 0 first and is start-aligned.
                        0 -> TextAlign.Start
                        // When this branch is reached, lastIndex is at least 1, because index 0 is
                        // matched by the branch above.
                        stepLabels.lastIndex -> TextAlign.End
                        else -> TextAlign.Center
                    },
                    style = nccTextStyle(
                        11f,
                        if (current) FontWeight.Bold else FontWeight.Normal,
                        if (current) BkColor.ink else BkColor.muted,
                    ),
                )
            }
        }
    }
}

/** A single step dot: a checkmark for finished steps, the step number otherwise. */
@Composable
private fun StepDot(index: Int, activeIndex: Int) {
    // An activeIndex past the last step marks every dot done, and a negative one marks none done
    // or current.
    val done = index < activeIndex
    val current = index == activeIndex
    Box(
        modifier = Modifier
            .size(28.dp)
            .background(
                if (done || current) BkColor.azure else Color.White,
                CircleShape,
            )
            .border(
                1.5.dp,
                if (done || current) BkColor.azure else BkColor.line2,
                CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (done) {
            Icon(
                imageVector = NccIcons.checkmark,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
        } else {
            // Labels are 1-based, so index 0 shows "1".
            NccText(
                text = "${index + 1}",
                style = nccTextStyle(
                    13f,
                    FontWeight.SemiBold,
                    if (current) Color.White else BkColor.muted,
                ),
            )
        }
    }
}
