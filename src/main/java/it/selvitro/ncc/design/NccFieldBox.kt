/*
 * Compose building blocks for Ncc forms. NccFieldBox frames any content under an uppercase label,
 * and the picker, text and date fields all build on it. When the form is prominent, its label
 * size, content text style and minimum height scale with nccLayout(). The stepper draws a row of
 * dots with connecting segments above a row of labels. The remaining rows wrap a toggle, a
 * checkbox, an icon tile or a number stepper. The only state here is a remembered Boolean owned by
 * each picker or date field instance, which opens and closes its popup.
 */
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerColors
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import java.time.Instant
import java.time.ZoneOffset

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
    // Prominent sizing needs both the composition-local flag and a layout other than Compact. On
    // Compact screens the fixed 12/16/52 values apply even inside a prominent form.
    val prominent = LocalNccProminentForm.current && layout != NccLayoutClass.Compact
    val shape = RoundedCornerShape(NccRadius.tile)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (prominent) 8.dp else 6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The label size comes from layout.pick only when prominent; otherwise it is a fixed 12.
        NccText(
            text = label.uppercase(),
            style = nccTextStyle(
                if (prominent) layout.pick(12f, 13f, 13.5f, 14f) else 12f,
                FontWeight.Bold,
                BkColor.muted,
                tracking = 0.8f,
            ),
        )
        // This becomes the default text style for the content. NccTextField reads it back through
        // LocalTextStyle.current, so its input text gets this size and ink colour.
        ProvideTextStyle(
            nccTextStyle(
                if (prominent) NccSize.prominentText(layout) else 16f,
                color = BkColor.ink,
            ),
        ) {
            // heightIn sets only a minimum, so taller content can still grow the box. Padding
            // comes after background and border, so it insets the content inside the outline
            // rather than outside it.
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
    // The open state is local to each field instance and is not hoisted, so the caller cannot open
    // or close the menu from outside.
    var expanded by remember { mutableStateOf(false) }
    // The wrapping Box is the DropdownMenu's parent, so the popup is positioned against the whole
    // field.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The clickable sits on the box's outer Column, so a tap on the label also opens the menu.
        NccFieldBox(
            label = label,
            modifier = Modifier.clickable(role = Role.DropdownList) { expanded = true },
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) plus a one-line ellipsis keeps the chevron visible when the selection
                // text is long.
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
            // The dismiss lambda given to the caller just clears expanded, the same as an outside
            // tap would.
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
            // For n labels this draws n dots and n-1 segments. Segment idx is azure when idx <
            // activeIndex. Example: 3 steps with activeIndex 1 gives dot 0 done, dot 1 current and
            // dot 2 pending; segment 0 is azure and segment 1 is the line colour.
            for (idx in stepLabels.indices) {
                StepDot(idx, activeIndex)
                // No segment follows the last dot, so the row ends on a dot.
                if (idx < stepLabels.lastIndex) {
                    // The segments share the width left after the fixed 28dp dots equally.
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
            // Every label gets an equal weight. The first and last are aligned to the row edges so
            // they line up with the end dots.
            stepLabels.forEachIndexed { idx, label ->
                val current = idx == activeIndex
                NccText(
                    text = label,
                    modifier = Modifier.weight(1f),
                    textAlign = when (idx) {
                        // The 0 branch is tested before lastIndex, so a single-step list aligns
                        // its only label to the start.
                        0 -> TextAlign.Start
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
    // If activeIndex is past lastIndex, every dot counts as done; if it is negative, no dot is
    // current and none is done.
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
        // Only finished steps show the checkmark. The current and pending steps show the 1-based
        // number, white on azure for the current one.
        if (done) {
            Icon(
                imageVector = NccIcons.checkmark,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
        } else {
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

/** Small uppercase card label, above a card or a group. */
@Composable
fun NccCardLabel(text: String, modifier: Modifier = Modifier, color: Color = BkColor.muted) {
    // The text is uppercased here, so callers pass it in normal case.
    NccText(text.uppercase(), modifier, style = nccFont(NccFont.Style.CardLabel, color))
}

/** A text field without frame: the caller's [style], [placeholder] in faint ink while empty. */
@Composable
fun NccBareTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    style: TextStyle = LocalTextStyle.current,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = true,
) {
    // The field has no frame or padding of its own, so its look comes from the container and the
    // style passed in.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = style,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        cursorBrush = SolidColor(BkColor.azure),
        decorationBox = { field ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn first in the same Box, so field() paints over it. It
                // disappears as soon as value is non-empty, and is never shown when placeholder is
                // null.
                if (value.isEmpty() && placeholder != null) {
                    NccText(placeholder, style = style.copy(color = BkColor.faint), maxLines = 1)
                }
                field()
            }
        },
    )
}

/** A [NccFieldBox] holding a one-line text field, with an optional leading [icon]. */
@Composable
fun NccTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    icon: ImageVector? = null,
    iconTint: Color = BkColor.azure,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    testTag: String? = null,
) {
    // The field inherits NccFieldBox's label, outline and prominent sizing.
    NccFieldBox(label, modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = iconTint)
                Spacer(Modifier.width(10.dp))
            }
            // The test tag goes on the text field itself rather than the box, so tests can type
            // into it. LocalTextStyle.current here is the style NccFieldBox provides.
            NccBareTextField(
                value, onValueChange,
                Modifier.weight(1f).then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
                placeholder, LocalTextStyle.current, keyboardOptions,
            )
        }
    }
}

/** Icon · label on the left, the caller's field or button filling the rest of the row. */
@Composable
fun NccInlineFieldRow(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    tint: Color = BkColor.azure,
    content: @Composable RowScope.() -> Unit,
) {
    // heightIn comes before padding, so the 56dp minimum includes the padding.
    Row(
        modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NccIconTile(icon, tint, 36.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            NccText(label, style = nccFont(NccFont.Style.Caption, BkColor.muted))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Caller content defaults to 16sp ink text unless it sets its own style.
                ProvideTextStyle(nccTextStyle(16f, color = BkColor.ink)) { content() }
            }
        }
    }
}

/** Title and a switch, the whole row toggles. */
@Composable
fun NccToggleRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // The row's click flips checked. The Switch also gets onCheckedChange directly, so tapping the
    // switch itself fires once with the new value.
    Row(
        modifier.fillMaxWidth().heightIn(min = 56.dp)
            .clickable(role = Role.Switch) { onCheckedChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NccText(title, Modifier.weight(1f), style = nccTextStyle(16f, color = BkColor.ink))
        Switch(
            checked, onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = BkColor.azure, checkedThumbColor = Color.White),
        )
    }
}

/** A checkbox and its title, the whole row toggles. */
@Composable
fun NccCheckboxRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().heightIn(min = 48.dp)
            .clickable(role = Role.Checkbox) { onCheckedChange(!checked) }
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Same pattern as the toggle row: the row click flips the value and the Checkbox reports
        // its own taps.
        Checkbox(checked, onCheckedChange, colors = CheckboxDefaults.colors(checkedColor = BkColor.azure))
        NccText(title, style = nccTextStyle(16f, color = BkColor.ink))
    }
}

/** − value + within [range], by [step]. */
@Composable
fun NccNumberStepper(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    range: IntRange = 0..Int.MAX_VALUE,
    step: Int = 1,
) {
    // The component keeps no state. It only shows value and asks the caller for a new one.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // A button is disabled when one step would leave the range; the value is not clamped.
        // Example: range 0..10, step 2, value 1 gives 1-2 = -1 < 0, so minus is disabled and the
        // value stays at 1.
        StepButton(NccIcons.minus, "Diminuisci", value - step >= range.first) { onValueChange(value - step) }
        // Tabular digits keep the number's width steady, so the buttons do not shift as the value
        // changes.
        NccText("$value", style = nccTextStyle(18f, FontWeight.Bold, BkColor.ink, tabular = true))
        StepButton(NccIcons.plus, "Aumenta", value + step <= range.last) { onValueChange(value + step) }
    }
}

/**
 * A 36dp circular icon button whose label serves both as the click label and as the icon's content
 * description.
 */
@Composable
private fun StepButton(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    // clip comes before clickable, so the ripple stays inside the circle. When disabled, taps are
    // ignored and the icon turns faint.
    Box(
        Modifier.size(36.dp).clip(CircleShape).border(1.dp, BkColor.line2, CircleShape)
            .clickable(enabled = enabled, onClickLabel = label, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(18.dp), tint = if (enabled) BkColor.ink else BkColor.faint)
    }
}

/**
 * One palette is used for both the dialog container and the DatePicker inside it, so the two
 * match.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun nccDatePickerColors(): DatePickerColors = DatePickerDefaults.colors(
    containerColor = Color.White,
    selectedDayContainerColor = BkColor.azure,
    todayDateBorderColor = BkColor.azure,
    todayContentColor = BkColor.azure,
    selectedYearContainerColor = BkColor.azure,
)

/**
 * A date in the wire format `yyyy-MM-dd`, shown as "5 mar 2024"; a tap opens the date picker
 * and the chosen day comes back through [onValueChange] in the wire format.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NccDateField(
    label: String,
    value: String?,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    style: NccDateFieldStyle = NccDateFieldStyle.Box,
    testTag: String? = null,
) {
    // The dialog's open flag is local to each date field.
    var open by remember { mutableStateOf(false) }
    // When NccDates.display returns null, the field shows the placeholder text instead.
    val shown = NccDates.display(value) ?: "Seleziona data"
    // The tap handler and the optional test tag cover the whole field in both styles.
    val tap = Modifier.clickable(role = Role.Button) { open = true }
        .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
    when (style) {
        // The caller's modifier comes first, then the tap, so the whole labelled box opens the
        // picker.
        NccDateFieldStyle.Box -> NccFieldBox(label, modifier.then(tap)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The faint colour marks a missing value; a non-null value uses the inherited
                // colour.
                NccText(shown, Modifier.weight(1f), color = if (value == null) BkColor.faint else Color.Unspecified)
                Icon(NccIcons.calendar, contentDescription = null, modifier = Modifier.size(18.dp), tint = BkColor.muted)
            }
        }
        is NccDateFieldStyle.Inline -> NccInlineFieldRow(style.icon, label, modifier.then(tap), style.tint) {
            NccText(shown, color = if (value == null) BkColor.faint else Color.Unspecified)
        }
    }
    // The picker state is created only while the dialog is open, so it leaves composition on
    // close. Each opening therefore starts again from the current value.
    if (open) {
        // The picker counts days in UTC millis, so the date is read back in UTC.
        val state = rememberDatePickerState(
            NccDates.parse(value)?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // Millis are read back at UTC to match how they were built. Example:
                        // 2024-03-05 becomes 1709596800000, which at UTC is 5 March again. Read in
                        // a zone west of UTC, it would give 4 March.
                        onValueChange(NccDates.wire(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()))
                    }
                    open = false
                }) { NccText("OK") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { NccText("Annulla") } },
            colors = nccDatePickerColors(),
        ) { DatePicker(state, colors = nccDatePickerColors()) }
    }
}
