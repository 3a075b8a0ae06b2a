/*
 * Provides the shared Compose controls for the NCC screens: tone-coloured pills, a segmented
 * selector, a multi-style action button and a single-line text that shrinks to fit. Each control
 * reads the current size class from nccLayout() and uses it to pick padding, font size and height.
 * The button hands its title to NccText on Compact layouts and to NccFitText on the others.
 * NccFitText shrinks the title toward NCC_BUTTON_MIN_SCALE before it truncates. Colours come from
 * the BkColor palette and the NccColor overrides applied by nccPillForeground.
 */
package it.selvitro.ncc.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor

/**
 * The button fades to this alpha only when it is disabled and not loading; a loading button stays
 * fully opaque.
 */
const val NCC_BUTTON_DISABLED_ALPHA = 0.22f

/**
 * Passed to NccFitText by non-Compact buttons, so a 16sp title at font scale 1 can shrink to
 * 13.6sp before it is ellipsized.
 */
const val NCC_BUTTON_MIN_SCALE = 0.85f

const val NCC_CHILD_SEAT_TEXT = "Seggiolini richiesti"

/**
 * Label shown by NccChildSeatPill.
 */
const val NCC_CHILD_SEAT_PILL = "Seggiolino"

/**
 * Ok and Amber tones get NCC-specific ink colours, and every other tone keeps its own foreground.
 * The result tints both the pill text and its icon.
 */
fun nccPillForeground(tone: BkChipTone): Color = when (tone) {
    BkChipTone.Ok -> NccColor.okInk
    BkChipTone.Amber -> NccColor.amberText
    else -> tone.foreground
}

/**
 * Neutral pills get a 1dp outline because their fill alone does not set them apart. A non-null
 * background replaces the tone's background but leaves the foreground colour tied to the tone.
 */
@Composable
fun NccPill(
    text: String,
    tone: BkChipTone,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    background: Color? = null,
) {
    val layout = nccLayout()
    val fontSize = NccFont.size(NccFont.Style.Pill, layout)
    val foreground = nccPillForeground(tone)
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(background ?: tone.background, CircleShape)
            .then(
                if (tone == BkChipTone.Neutral) {
                    Modifier.border(1.dp, BkColor.line2, CircleShape)
                } else {
                    Modifier
                },
            )
            .padding(
                horizontal = layout.pick(10.dp, 11.dp, 12.dp),
                vertical = layout.pick(5.dp, 6.dp, 6.dp),
            ),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so the text carries all the meaning. Its size in dp equals the
        // numeric font size, so a 12 font gives a 12.dp icon.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(fontSize.dp), tint = foreground)
        }
        // No wrapping and one line keep every pill one row tall whatever the text length.
        NccText(
            text = text,
            style = nccTextStyle(fontSize, FontWeight.Bold, foreground),
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Passes no background, so the spec's tone background is always used.
 */
@Composable
fun NccPill(spec: NccPillSpec, modifier: Modifier = Modifier) {
    NccPill(spec.text, spec.tone, modifier, spec.icon?.vector)
}

/**
 * Amber tone for the text and icon, over a 16%-alpha amber fill in place of the tone's own
 * background.
 */
@Composable
fun NccChildSeatPill(modifier: Modifier = Modifier) {
    NccPill(
        NCC_CHILD_SEAT_PILL,
        BkChipTone.Amber,
        modifier,
        Icons.Filled.ChildCare,
        background = BkColor.amber.copy(alpha = 0.16f),
    )
}

/**
 * When fill is true the options share the width equally and titles may wrap. When it is false each
 * option sizes to its title, with wider padding and a single line.
 */
@Composable
fun <T> NccSegmented(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    disabled: Set<T> = emptySet(),
    fill: Boolean = true,
) {
    val layout = nccLayout()
    // The outer radius is the inner radius plus the 4dp inset, so the selected tile's corners sit
    // concentric with the container's corners.
    val outerRadius = NccRadius.tile + 4.dp
    val innerRadius = NccRadius.tile
    val innerInset = 4.dp
    val baseModifier = modifier.then(if (fill) Modifier.fillMaxWidth() else Modifier)
    Row(
        modifier = baseModifier
            .background(BkColor.card, RoundedCornerShape(outerRadius))
            .border(1.dp, BkColor.line, RoundedCornerShape(outerRadius))
            .padding(innerInset),
        horizontalArrangement = Arrangement.spacedBy(innerInset),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEach { (value, title) ->
            val optionEnabled = value !in disabled
            // A disabled value is never highlighted, even if it equals selected. If selected is in
            // disabled, no option shows as selected.
            val selectedOption = optionEnabled && value == selected
            val textColor = when {
                !optionEnabled -> BkColor.faint.copy(alpha = 0.6f)
                selectedOption -> Color.White
                else -> BkColor.muted
            }
            // Equal weights split the row evenly; weight is only available inside this Row scope.
            val width = if (fill) Modifier.weight(1f) else Modifier
            Box(
                Modifier
                    .then(width)
                    .heightIn(min = 40.dp)
                    .clip(RoundedCornerShape(innerRadius))
                    .background(if (selectedOption) BkColor.ink else Color.Transparent, RoundedCornerShape(innerRadius))
                    .clickable(enabled = optionEnabled, role = Role.Tab, onClick = { onSelect(value) })
                    .semantics { this.selected = selectedOption }
                    .padding(
                        horizontal = if (fill) innerInset else layout.pick(18.dp, 22.dp, 28.dp),
                        vertical = innerInset,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                NccText(
                    text = title,
                    style = nccTextStyle(
                        if (fill) 14f else NccFont.size(NccFont.Style.Meta, layout),
                        FontWeight.SemiBold,
                        textColor,
                    ),
                    textAlign = TextAlign.Center,
                    maxLines = if (fill) Int.MAX_VALUE else 1,
                )
            }
        }
    }
}

/**
 * The prominent flag raises the height and text size of filled and bordered styles. Text and
 * Destructive styles have no background and a fixed 44dp height.
 */
@Composable
fun NccButton(
    title: String,
    onClick: () -> Unit,
    style: NccButtonStyle,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    testTag: String? = null,
) {
    val layout = nccLayout()
    val prominent = LocalNccProminentForm.current
    val shape = RoundedCornerShape(NccRadius.tile)
    val foreground = when (style) {
        NccButtonStyle.Navy, NccButtonStyle.Azure -> Color.White
        NccButtonStyle.Outline, NccButtonStyle.Text -> BkColor.azure
        NccButtonStyle.Destructive, NccButtonStyle.DestructiveOutline -> BkColor.danger
    }
    // Navy and Azure are the filled styles; Outline and DestructiveOutline are bordered.
    val filled = style == NccButtonStyle.Navy || style == NccButtonStyle.Azure
    val bordered = style == NccButtonStyle.Outline || style == NccButtonStyle.DestructiveOutline
    val height = when {
        filled || bordered -> if (prominent) NccSize.prominentControl(layout) else NccSize.button(layout)
        else -> 44.dp
    }
    val fontSize = if (prominent) NccSize.prominentText(layout) else NccFont.size(NccFont.Style.Button, layout)
    val background = when (style) {
        NccButtonStyle.Navy -> Modifier.background(BkColor.ink, shape)
        NccButtonStyle.Azure -> Modifier.background(Brush.verticalGradient(BkColor.primaryGradient), shape)
        NccButtonStyle.Outline -> Modifier.background(Color.White, shape).border(1.dp, BkColor.azure, shape)
        NccButtonStyle.Text -> Modifier
        NccButtonStyle.Destructive -> Modifier
        NccButtonStyle.DestructiveOutline -> Modifier.background(Color.White, shape).border(1.dp, BkColor.danger, shape)
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .alpha(if (enabled || isLoading) 1f else NCC_BUTTON_DISABLED_ALPHA)
            .clip(shape)
            .then(background)
            .clickable(enabled = enabled && !isLoading, role = Role.Button, onClick = onClick)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .clearAndSetSemantics { contentDescription = title }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner replaces both the icon and the title. The fixed row height keeps the button
        // from resizing.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = foreground, strokeWidth = 2.dp)
        } else {
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size((fontSize + 2).dp), tint = foreground)
            }
            // Compact layouts allow two ellipsized lines. Larger layouts keep one line and shrink
            // the text through NccFitText.
            if (layout == NccLayoutClass.Compact) {
                NccText(
                    text = title,
                    style = nccTextStyle(fontSize, FontWeight.SemiBold, foreground),
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                NccFitText(
                    text = title,
                    style = nccTextStyle(fontSize, FontWeight.SemiBold, foreground).copy(textAlign = TextAlign.Center),
                    minScale = NCC_BUTTON_MIN_SCALE,
                )
            }
        }
    }
}

/**
 * Auto-sizing steps the font down from the style's size toward the minimum in 0.25sp steps. If one
 * line still does not fit at the minimum, the text is ellipsized.
 */
@Composable
fun NccFitText(
    text: String,
    style: TextStyle,
    minScale: Float,
    modifier: Modifier = Modifier,
) {
    val fontSize = style.fontSize
    val maxFontSize = fontSize
    // The lower bound is reduced further when the user's font scale is above 1.
    val minFontSize = fontSize * (minScale / LocalDensity.current.fontScale.coerceAtLeast(1f))
    // nccInlineGlyphs splits the text into an annotated string and the inline content it refers
    // to; a missing weight falls back to Normal.
    val (annotated, inlineContent) = nccInlineGlyphs(text, style.color, style.fontWeight ?: FontWeight.Normal)
    BasicText(
        text = annotated,
        modifier = modifier,
        style = style,
        autoSize = TextAutoSize.StepBased(minFontSize, maxFontSize, 0.25.sp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        inlineContent = inlineContent,
    )
}
