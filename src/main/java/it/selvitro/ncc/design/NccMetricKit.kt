package it.selvitro.ncc.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import it.selvitro.core.design.BkColor

/**
 * When true, [NccMetricTile] first tries the label-icon form: a small icon leading the label,
 * with the value on the line below. Off by default.
 */
val LocalNccMetricLabelIcon = compositionLocalOf { false }

/**
 * A KPI block: an [icon], a [label] and a bold [value]. `boxed = true` wraps the content in an
 * [NccCard]; otherwise the content sits in a padded, full-width box.
 *
 * A11y: a [semantics] (mergeDescendants) group joins the texts into one TalkBack stop.
 */
@Composable
fun NccMetricTile(
    icon: ImageVector,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    iconColor: Color = BkColor.azure,
    // Overridable so a tile can render its value in its own status color.
    valueColor: Color = BkColor.ink,
    // Wrap the content in an NccCard.
    boxed: Boolean = false,
) {
    val layout = nccLayout()
    // Boxed cells use the shared icon-tile size; borderless ones use 30/40/44 dp.
    val circle = if (boxed) NccSize.iconTile(layout) else layout.pick(30.dp, 40.dp, 44.dp)
    // Borderless and boxed tiles share one value size, which grows by 0, 2 or 3 over AmountM with
    // the layout. For example, a 20 AmountM size gives 20, 22 or 23.
    val valueSize = NccFont.size(NccFont.Style.AmountM, layout) + layout.pick(0f, 2f, 3f)
    val labelIcon = LocalNccMetricLabelIcon.current

    // Fallback form: icon circle above the label and value.
    val stacked = @Composable {
        // Stacked is the last candidate, so it is what shows when neither wider form fits. Here
        // the label may wrap to two lines.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MetricCircle(icon, iconColor, circle)
            MetricTexts(label, value, valueColor, valueSize, oneLine = false)
        }
    }

    // The first form that fits is shown; the stacked column comes last.
    val content = @Composable {
        // The label-icon form is only tried when the composition local is true. Both branches fall
        // back to the same stacked column.
        if (labelIcon) {
            NccFirstThatFits(
                { LabelIconForm(icon, iconColor, label, value, valueColor, valueSize) },
                stacked,
            )
        } else {
            NccFirstThatFits(
                {
                    // Icon-circle + trailing column, vertically centred.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(layout.pick(8.dp, 12.dp, 14.dp)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MetricCircle(icon, iconColor, circle)
                        // The label is held to one unwrapped line, so a long label fails the fit
                        // and drops to the stacked form instead of wrapping.
                        MetricTexts(label, value, valueColor, valueSize, oneLine = true)
                    }
                },
                stacked,
            )
        }
    }

    // Icon + label + value read as one stop.
    val cellSemantics = modifier.semantics(mergeDescendants = true) {}

    // The merge semantics sit on the outermost node in both branches, so the whole cell reads as
    // one TalkBack stop either way.
    if (boxed) {
        NccCard(
            modifier = cellSemantics,
            padding = NccDims.cardPadding(layout),
        ) { content() }
    } else {
        Box(
            modifier = cellSemantics.fillMaxWidth().padding(
                horizontal = layout.pick(8.dp, 14.dp, 16.dp),
                vertical = layout.pick(12.dp, 14.dp, 16.dp),
            ),
        ) { content() }
    }
}

/**
 * Label-icon form: the icon leads the caption-sized label, the value sits below.
 */
@Composable
private fun LabelIconForm(
    icon: ImageVector,
    iconColor: Color,
    label: String,
    value: String,
    valueColor: Color,
    valueSize: Float,
) {
    // The caption size is read from the current layout, so the label icon scales with it.
    val captionSize = NccFont.size(NccFont.Style.Caption, nccLayout())
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon tracks the caption size plus 6, so a 12 caption gives an 18 dp icon that
            // stays in scale with the label.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size((captionSize + 6).dp),
                tint = iconColor,
            )
            NccText(
                text = label,
                softWrap = false,
                maxLines = 1,
                style = nccTextStyle(
                    size = captionSize,
                    color = BkColor.muted,
                ),
            )
        }
        NccText(
            text = value,
            softWrap = false,
            maxLines = 1,
            style = nccTextStyle(
                size = valueSize,
                weight = FontWeight.Bold,
                color = valueColor,
                tabular = true,
            ),
        )
    }
}

/**
 * The icon on a circular wash of its own [color], half the circle's [side].
 */
@Composable
private fun MetricCircle(
    icon: ImageVector,
    color: Color,
    side: Dp,
) {
    // The wash is the icon colour at 12% alpha, so each tint gets a matching pale disc with no
    // separate background colour.
    Box(
        modifier = Modifier.size(side).background(color.copy(alpha = 0.12f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is always half the circle's side, so a 40 dp circle holds a 20 dp glyph. It has
        // no description because the merged tile's texts carry the meaning.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(0.5f * side),
            tint = color,
        )
    }
}

/**
 * The label + value texts of a metric tile. [oneLine] keeps the label on a single
 * unwrapped line; otherwise it may wrap to two lines.
 */
@Composable
private fun MetricTexts(
    label: String,
    value: String,
    valueColor: Color,
    valueSize: Float,
    oneLine: Boolean,
) {
    val layout = nccLayout()
    // With oneLine the label gets one unwrapped line. Otherwise it may wrap to two.
    val maxLines = if (oneLine) 1 else 2
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        NccText(
            text = label,
            softWrap = !oneLine,
            maxLines = maxLines,
            style = nccTextStyle(
                size = NccFont.size(NccFont.Style.Meta, layout),
                color = BkColor.muted,
            ),
        )
        // The value never wraps, so a long figure is not split across lines.
        NccText(
            text = value,
            softWrap = false,
            maxLines = 1,
            style = nccTextStyle(
                size = valueSize,
                weight = FontWeight.Bold,
                color = valueColor,
                tabular = true,
            ),
        )
    }
}

/**
 * Lays out the cells added in [content] as equal-weight columns off [NccColumnsRow], each one
 * after the first separated from its neighbour, with a 10 dp gap; [framed] wraps the row in a
 * card-coloured, outlined frame.
 */
@Composable
fun NccMetricStrip(
    modifier: Modifier = Modifier,
    framed: Boolean = true,
    content: NccGroupScope.() -> Unit,
) {
    // The builder scope is created fresh each time this runs, so cells reflect the current content
    // lambda and never accumulate.
    val cells = NccGroupScope().apply(content).items
    // Clip comes before background and border so the fill and outline both follow the rounded card
    // corners.
    val frame = if (framed) {
        val shape = RoundedCornerShape(NccRadius.card)
        Modifier.clip(shape).background(BkColor.card, shape).border(1.dp, BkColor.line, shape)
    } else Modifier
    // Only index > 0 is separated, so no divider appears before the first cell. An empty content
    // block yields a row with no columns.
    NccColumnsRow(
        columns = cells.mapIndexed { index, cell ->
            NccColumn(
                width = NccColumnWidth.Weight(1f),
                hairlineBefore = index > 0,
                content = cell,
            )
        },
        modifier = modifier.fillMaxWidth().then(frame),
        spacing = 10.dp,
        verticalAlignment = Alignment.CenterVertically,
    )
}

/**
 * A counter tile — label over a large [value], centred, in a card with optional [tint].
 * [valueColor] recolours the value (default ink); a non-ink colour also tints the label.
 * A11y: the label+value fuse into one stop via a `semantics`-merge group, like [NccMetricTile].
 */
@Composable
fun NccCounterTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    tint: NccCardTint = NccCardTint.Plain,
    valueColor: Color = BkColor.ink,
) {
    val layout = nccLayout()
    NccCard(
        modifier = modifier.semantics(mergeDescendants = true) {},
        padding = NccDims.cardPadding(layout),
        tint = tint,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(
                vertical = layout.pick(4.dp, 6.dp, 8.dp),
            ),
            verticalArrangement = Arrangement.spacedBy(layout.pick(6.dp, 8.dp, 8.dp)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An ink value keeps a muted label; any other value colour is shared with the label.
            val labelColor = if (valueColor == BkColor.ink) BkColor.muted else valueColor
            // The label colour follows the value colour unless that is exactly BkColor.ink, which
            // keeps the label muted.
            NccText(
                text = label,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = nccTextStyle(
                    size = NccFont.size(NccFont.Style.Body, layout),
                    color = labelColor,
                ),
            )
            // The large value is held to a single unwrapped line so the counter's height stays
            // steady across tiles.
            NccText(
                text = value,
                softWrap = false,
                maxLines = 1,
                style = nccTextStyle(
                    size = NccFont.size(NccFont.Style.AmountXL, layout),
                    weight = FontWeight.Bold,
                    color = valueColor,
                    tabular = true,
                ),
            )
        }
    }
}
