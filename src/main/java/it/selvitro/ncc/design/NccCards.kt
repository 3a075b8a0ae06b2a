package it.selvitro.ncc.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor

/** 0.5dp divider in [BkColor.line]. */
@Composable
fun NccSeparator(modifier: Modifier = Modifier) = Box(
    modifier
        .fillMaxWidth()
        .height(0.5.dp)
        .background(BkColor.line)
)

/**
 * Surface card — [BkColor.card] fill, 1dp [BkColor.line] border.
 * A [NccCardTint] with a color washes the fill at 8% and the border at 35%
 * of the tint hue.
 */
@Composable
fun NccCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    tint: NccCardTint = NccCardTint.Plain,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(NccRadius.card)
    val hue = tint.getColor()
    // Padding comes after background and border, so it insets the content without shrinking the
    // tinted surface.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(hue?.copy(alpha = 0.08f) ?: BkColor.card, shape)
            .border(1.dp, hue?.copy(alpha = 0.35f) ?: BkColor.line, shape)
            .padding(padding),
        content = content,
    )
}

/**
 * One grouped card surface with hairline [NccSeparator]s between rows,
 * rendered through [NccDividedColumn].
 */
@Composable
fun NccGroup(
    modifier: Modifier = Modifier,
    content: NccGroupScope.() -> Unit,
) {
    val shape = RoundedCornerShape(NccRadius.card)
    NccDividedColumn(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape),
        content = content,
    )
}

/**
 * Collects [item] children and lays them out with a hairline separator
 * between consecutive items. This is what [NccGroup] renders inside its
 * border; use it directly to nest a divided list inside another surface.
 */
@Composable
fun NccDividedColumn(
    modifier: Modifier = Modifier,
    content: NccGroupScope.() -> Unit,
) {
    // The scope is rebuilt on every recomposition, so items collected by content never carry over
    // from a previous pass; content only registers items and emits nothing itself.
    val scope = NccGroupScope().apply(content)
    Column(modifier) {
        // Separators go only between items: none before the first or after the last, a single item
        // gets none, and an empty scope renders an empty column.
        scope.items.forEachIndexed { index, item ->
            if (index > 0) NccSeparator()
            item()
        }
    }
}

/**
 * Icon tile · title · optional value · optional chevron.
 * [valueColor] tints the value for state rows.
 */
@Composable
fun NccInfoRow(
    icon: ImageVector,
    iconColor: Color,
    title: String,
    modifier: Modifier = Modifier,
    value: String? = null,
    chevron: Boolean = false,
    valueColor: Color = BkColor.muted,
) {
    Row(
        modifier
            .fillMaxWidth()
            // At least 56dp tall so the row is an easy tap target.
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NccIconTile(icon, iconColor, 36.dp)
        NccText(title, style = nccTextStyle(16f, color = BkColor.ink))
        // The weighted spacer pushes the value and chevron to the trailing edge whatever the
        // title's width.
        Spacer(Modifier.weight(1f))
        // A null value shows nothing, while an empty string still adds a text slot and its
        // spacing.
        if (value != null) NccText(value, style = nccTextStyle(15f, color = valueColor), textAlign = TextAlign.End)
        if (chevron) NccChevron()
    }
}

/** Rounded-square icon tile on a flat 12% wash of [color]. */
@Composable
fun NccIconTile(
    icon: ImageVector,
    color: Color,
    side: Dp,
    modifier: Modifier = Modifier,
    glyph: Float = 0.46f,
) {
    val shape = RoundedCornerShape(NccRadius.tile)
    Box(
        modifier
            .size(side)
            .background(color.copy(alpha = 0.12f), shape),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is a fraction of the tile side; at the 36dp used by rows and the default 0.46
        // it draws about 16.6dp.
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(side * glyph))
    }
}

/** Trailing chevron row affordance. */
@Composable
fun NccChevron(modifier: Modifier = Modifier) = Icon(
    NccIcons.chevronRight,
    contentDescription = null,
    tint = BkColor.faint,
    modifier = modifier.size(18.dp),
)

/** Centered icon inside a fixed [frame] — keeps row text aligned whatever the glyph. */
@Composable
fun NccGlyph(
    icon: ImageVector,
    color: Color,
    size: Dp,
    frame: Dp,
    modifier: Modifier = Modifier,
) = Box(
    modifier.width(frame),
    contentAlignment = Alignment.Center,
) {
    // The frame fixes only the width, so the height follows the icon size.
    Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(size))
}
