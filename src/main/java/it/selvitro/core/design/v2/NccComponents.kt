/*
 * Builds the shared Compose pieces that screens assemble: surface modifiers, cards, a divided row
 * group, status pills, buttons, section titles, avatars, list rows and empty, error and notice
 * states. Many of them read the current layout class from LocalNccLayout and pass it to NccFont,
 * NccSize or pick, so type sizes, heights and paddings change per class, while colours come from
 * BkColor and NccColor. Larger pieces are built from the smaller ones: NccListRow draws its
 * NccLeading through NccLeadingView inside NccRowScaffold, NccErrorState stacks NccEmptyState over
 * an outline NccButton, and NccNotice maps its tone onto an NccCard tint. NccButton and
 * NccRowScaffold take presses through nccClickable, so a press carries a semantics role and shows
 * no ripple. NccGroup shares a remembered list of seam offsets between its measure pass and its
 * draw pass.
 */
package it.selvitro.core.design.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import java.util.Locale
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material.icons.outlined.Info

// NccComponents.kt — Shared NCC composables.
//
// The shared component library screens compose from: surfaces, dividers, chips,
// buttons, section titles, avatars, list rows and empty/error/notice states.
//
// NOTE on elevation: NccCard has no shadow, it ships border + fill only.

// ————————————————————————————————————————————————————————————————————
// 1. Surfaces, dividers & the press helper
// ————————————————————————————————————————————————————————————————————

/**
 * Clickable carrying the given semantics [role]; `indication = null` keeps the
 * press free of the default ripple.
 */
@Composable
fun Modifier.nccClickable(
    role: Role? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    // remember keeps one interaction source per call site across recompositions, so press state
    // survives when the modifier chain is rebuilt; because of remember this extension is itself
    // @Composable and can only be applied during composition.
    val interactionSource = remember { MutableInteractionSource() }
    // With no indication the press has no visual feedback of its own, but the role still reaches
    // accessibility services; enabled = false keeps the element laid out and in the semantics tree
    // while ignoring taps.
    return clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        onClickLabel = null,
        role = role,
        onClick = onClick,
    )
}

/** Frosted round surface for header buttons: ghost fill, `line` edge. */
fun Modifier.nccGlass(): Modifier = clip(CircleShape).background(BkColor.ghostBg).border(1.dp, BkColor.line, CircleShape)

/** The [NccCard] surface on any element: card fill, `line` edge, card radius. */
fun Modifier.nccCard(): Modifier = RoundedCornerShape(NccRadius.card).let {
    // Clip comes before background so the fill follows the rounded corners, and the border is
    // drawn on top with the same shape; unlike NccCard this modifier adds no inner padding and no
    // column, so callers add their own after it.
    fillMaxWidth().clip(it).background(BkColor.card).border(1.dp, BkColor.line, it)
}

/** Card surface: tint or card fill, tint or `line` 1dp edge, card radius, 16dp default padding. */
@Composable
fun NccCard(
    modifier: Modifier = Modifier,
    tint: NccCardTint = NccCardTint.Plain,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(NccRadius.card)
    // Padding is applied last, after clip, fill and border, so content sits inside the 1dp edge;
    // whichever of the tint's background or border is null falls back to the card fill or the line
    // colour.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(tint.background ?: BkColor.card)
            .border(1.dp, tint.border ?: BkColor.line, shape)
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** Hairline divider: `line` 0.5dp, full width. */
@Composable
fun NccSeparator(modifier: Modifier = Modifier) {
    // The caller's modifier comes before the full width and the 0.5dp height, so a horizontal
    // padding passed in insets the visible line from both ends.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(BkColor.line),
    )
}

/**
 * Inset-list group: one card surface; its rows are supplied via [content] and
 * separated by 0.5dp [BkColor] `line` hairlines, never by inter-row gaps. The
 * layout pass stacks the rows with no gap and records the seams; the draw pass
 * paints a hairline at each seam over the content.
 */
@Composable
fun NccGroup(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(NccRadius.card)
    // Measure-phase scratch kept across passes (one entry per divider seam).
    val dividerYs = remember { mutableListOf<Int>() }
    // The seam list is written inside the measure lambda below and read by drawWithContent; within
    // a frame layout runs before drawing, so the hairlines follow the row heights of the latest
    // measure.
    Layout(
        content = content,
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.card)
            .border(1.dp, BkColor.line, shape)
            .drawWithContent {
                // Content is drawn first so each hairline lands on top of the rows, not under a
                // row's own background.
                drawContent()
                // The stroke is at least one pixel, so on a low-density screen the 0.5dp hairline
                // still shows instead of rounding down to nothing.
                val strokePx = 0.5.dp.toPx().coerceAtLeast(1f)
                // Each rect starts at a recorded seam and spans the full group width; the layout
                // left a gap of dividerHeight pixels starting at that y for it.
                dividerYs.forEach { y ->
                    drawRect(
                        color = BkColor.line,
                        topLeft = Offset(0f, y.toFloat()),
                        size = Size(size.width, strokePx),
                    )
                }
            },
    ) { measurables, constraints ->
        val dividerHeight = 0.5.dp.roundToPx().coerceAtLeast(1)
        // Every row fills the group width; heights stack flush. A zero-height
        // child contributes no seam.
        val childConstraints = constraints.copy(minWidth = constraints.maxWidth, minHeight = 0)
        // Rows are forced to the full width (minWidth = maxWidth) so fills and hairlines run edge
        // to edge, while minHeight = 0 lets each keep its natural height; filtering happens after
        // measuring, so a zero-height child is measured but never placed.
        val placeables = measurables
            .map { it.measure(childConstraints) }
            .filter { it.height > 0 }
        val ys = ArrayList<Int>(placeables.size)
        // Cleared on every measure so seams from an earlier pass, for example a row that has since
        // gone, are not drawn again.
        dividerYs.clear()
        var y = 0
        // A seam goes before every row except the first, so n visible rows give n − 1 hairlines.
        // With dividerHeight 1 and rows of 56, 48 and 60 px, rows land at y 0, 57 and 106, seams
        // at 56 and 105, and the stacked height is 166.
        placeables.forEachIndexed { index, placeable ->
            if (index > 0) {
                dividerYs.add(y)
                y += dividerHeight
            }
            ys.add(y)
            y += placeable.height
        }
        // The stacked height is clamped into the incoming constraints: a larger minimum leaves
        // empty card below the last row, a smaller maximum cuts the group short.
        val groupHeight = y.coerceIn(constraints.minHeight, constraints.maxHeight)
        // The group reports the maximum width, the same width every row was measured at, and
        // places each row at x 0.
        layout(constraints.maxWidth, groupHeight) {
            placeables.forEachIndexed { index, placeable ->
                placeable.place(0, ys[index])
            }
        }
    }
}

// ————————————————————————————————————————————————————————————————————
// 2. Chips
// ————————————————————————————————————————————————————————————————————

/**
 * Rounded status chip: radius [NccRadius.chip], bold size-scaled label, h/v
 * padding scaled per layout class (10/5 → 11/6 → 12/6); the Ok and Amber inks
 * come from [NccColor].
 */
@Composable
fun NccPill(
    text: String,
    tone: BkChipTone,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
) {
    val layoutClass = LocalNccLayout.current
    // Only Ok and Amber take their ink from NccColor; any other tone uses its own foreground, and
    // the icon and label share this colour.
    val ink = when (tone) {
        BkChipTone.Ok -> NccColor.okInk
        BkChipTone.Amber -> NccColor.amberText
        else -> tone.foreground
    }
    val shape = RoundedCornerShape(NccRadius.chip)
    // The Pill size for the current class sets the label and, below, the icon size too.
    val fontSize = NccFont.size(NccTextStyle.Pill, layoutClass)
    // Only Neutral gets a visible line2 edge; other tones carry the same 1dp border modifier in
    // transparent. pick supplies the three per-class paddings in the order given.
    Row(
        modifier = modifier
            .clip(shape)
            .background(tone.background)
            .border(
                1.dp,
                if (tone == BkChipTone.Neutral) BkColor.line2 else Color.Transparent,
                shape,
            )
            .padding(
                horizontal = layoutClass.pick(10.dp, 11.dp, 12.dp),
                vertical = layoutClass.pick(5.dp, 6.dp, 6.dp),
            ),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is the label size plus one, read as dp: a 12sp label gives a 13dp icon. With no
        // icon the row holds only the text, so spacedBy adds no gap.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size((fontSize.value + 1f).dp),
                tint = ink,
            )
        }
        // One line with an ellipsis, so a long label shortens rather than making the pill taller.
        Text(
            text = text,
            style = TextStyle(
                color = ink,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// ————————————————————————————————————————————————————————————————————
// 3. Buttons
// ————————————————————————————————————————————————————————————————————

/**
 * Full-width button in one of the [NccButtonStyle] styles. Filled and outlined
 * styles take [NccSize.button] height, the text styles 44dp. Dimmed to 0.45 when
 * disabled; not clickable while loading.
 */
@Composable
fun NccButton(
    text: String,
    style: NccButtonStyle,
    icon: ImageVector? = null,
    loading: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val layoutClass = LocalNccLayout.current
    // Navy and Azure are the filled styles; onFill is true for the two outline styles, which paint
    // a white fill inside a coloured edge.
    val filledShape = style == NccButtonStyle.Navy || style == NccButtonStyle.Azure
    val onFill = style == NccButtonStyle.Outline || style == NccButtonStyle.DestructiveOutline
    // This when and the one below list every style without an else branch, so a new NccButtonStyle
    // needs a branch in both.
    val contentColor = when (style) {
        NccButtonStyle.Navy, NccButtonStyle.Azure -> Color.White
        NccButtonStyle.Outline, NccButtonStyle.Text -> BkColor.azure
        NccButtonStyle.Destructive, NccButtonStyle.DestructiveOutline -> BkColor.danger
    }
    val buttonShape = RoundedCornerShape(NccRadius.tile)
    val styleModifier = when (style) {
        // Navy fills with the ink colour and Azure with a vertical gradient of primaryGradient,
        // both at the tile radius.
        NccButtonStyle.Navy -> Modifier.background(BkColor.ink, buttonShape)
        NccButtonStyle.Azure -> Modifier.background(
            Brush.verticalGradient(BkColor.primaryGradient),
            buttonShape,
        )
        NccButtonStyle.Outline -> Modifier
            .background(Color.White, buttonShape)
            .border(1.dp, BkColor.azure, buttonShape)
        // Text and Destructive get no fill or border, so only the label colour tells them apart.
        NccButtonStyle.Text -> Modifier
        NccButtonStyle.Destructive -> Modifier
        NccButtonStyle.DestructiveOutline -> Modifier
            .background(Color.White, buttonShape)
            .border(1.dp, BkColor.danger, buttonShape)
    }
    // Filled and outline styles take the per-class button height; Text and Destructive, which have
    // no surface, are fixed at 44dp.
    val height = if (filledShape || onFill) NccSize.button(layoutClass) else 44.dp
    // Order matters: alpha fades the whole button, clip bounds the style's fill, and the clickable
    // sits outside the 12dp padding so the full surface takes taps. A disabled button that is
    // loading stays at full opacity, so the spinner is not faded, and loading alone turns the
    // click off.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .alpha(if (!enabled && !loading) 0.45f else 1f)
            .clip(buttonShape)
            .then(styleModifier)
            .nccClickable(role = Role.Button, enabled = enabled && !loading, onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While loading, the spinner replaces both icon and label in the same content colour; the
        // height is fixed, so the button does not jump.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp, 20.dp),
                color = contentColor,
                strokeWidth = 2.dp,
            )
        } else {
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp, 20.dp),
                    tint = contentColor,
                )
            }
            // In the Compact class the label may wrap onto several lines inside the fixed height;
            // in other classes it stays on one line and ends with an ellipsis.
            Text(
                text = text,
                style = TextStyle(
                    color = contentColor,
                    fontSize = NccFont.size(NccTextStyle.Button, layoutClass),
                    fontWeight = FontWeight.SemiBold,
                ),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (layoutClass == NccLayoutClass.Compact) Int.MAX_VALUE else 1,
            )
        }
    }
}

// ————————————————————————————————————————————————————————————————————
// 4. Section title
// ————————————————————————————————————————————————————————————————————

/** Section title shown outside cards, in the `Section` text style and marked as a heading. */
@Composable
fun NccSectionTitle(text: String, modifier: Modifier = Modifier) {
    // The heading semantics lets screen readers jump between sections by heading.
    val layoutClass = LocalNccLayout.current
    Text(
        text = text,
        modifier = modifier.semantics { heading() },
        style = NccFont.of(NccTextStyle.Section, layoutClass),
    )
}

// ————————————————————————————————————————————————————————————————————
// 5. Avatars & list rows
// ————————————————————————————————————————————————————————————————————

/** Avatar initials: first letter of each of the first two name words, uppercased; "?" when nothing qualifies. */
fun nccInitials(name: String): String =
    name
        .split(" ")
        .filter { it.isNotBlank() }
        .take(2)
        .mapNotNull { it.firstOrNull() }
        .joinToString("")
        .uppercase(Locale.ROOT)
        .ifEmpty { "?" }

/**
 * Circle avatar with initials at size×0.38: `Navy` fills ink with white
 * initials, `Soft` fills azure @0.12 with azure initials. [size] defaults to
 * [NccSize.iconTile] for the current layout class.
 */
@Composable
fun NccAvatar(
    name: String,
    size: Dp? = null,
    modifier: Modifier = Modifier,
    style: NccAvatarStyle = NccAvatarStyle.Navy,
) {
    // An explicit size wins; otherwise the icon tile size for the current class is used, so a
    // default avatar matches an NccLeading.Tile.
    val effectiveSize = size ?: NccSize.iconTile(LocalNccLayout.current)
    // Any style other than Soft gets the ink fill with white initials.
    val fill = if (style == NccAvatarStyle.Soft) BkColor.azure.copy(alpha = 0.12f) else BkColor.ink
    val ink = if (style == NccAvatarStyle.Soft) BkColor.azure else Color.White
    Box(
        modifier = modifier
            .size(effectiveSize)
            .clip(CircleShape)
            .background(fill),
        contentAlignment = Alignment.Center,
    ) {
        // nccInitials splits on single spaces and drops blank pieces, so "Giulia  Verdi Rossi"
        // gives "GV" and an empty or all-space name gives "?"; Locale.ROOT keeps the uppercasing
        // the same on every device locale. A 44dp avatar gets 16.72sp initials; the circle is in
        // dp and the text in sp, so the user's font scale enlarges the initials but not the
        // circle.
        Text(
            text = nccInitials(name),
            style = TextStyle(
                color = ink,
                fontSize = (effectiveSize.value * 0.38f).sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

/**
 * Draws the leading slot of NccListRow: a rounded tile tinted with the icon colour at 12% alpha
 * and the icon at half the tile size (a 44dp tile gives a 22dp icon), an initials avatar at a
 * per-class size that overrides NccAvatar's default, or a bare icon.
 */
@Composable
private fun NccLeadingView(leading: NccLeading) {
    val layoutClass = LocalNccLayout.current
    when (leading) {
        is NccLeading.Tile -> {
            val tile = NccSize.iconTile(layoutClass)
            Box(
                modifier = Modifier
                    .size(tile, tile)
                    .clip(RoundedCornerShape(NccRadius.tile))
                    .background(leading.color.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = leading.icon,
                    contentDescription = null,
                    modifier = Modifier.size(tile * 0.5f, tile * 0.5f),
                    tint = leading.color,
                )
            }
        }
        is NccLeading.Avatar -> NccAvatar(
            name = leading.name,
            size = layoutClass.pick(40.dp, 44.dp, 48.dp),
        )
        is NccLeading.BareIcon -> Box(
            modifier = Modifier.width(26.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The fixed 26dp box keeps the text column at the same x whatever the icon's per-class
            // size of 21, 22 or 23dp, so bare-icon rows line up.
            Icon(
                imageVector = leading.icon,
                contentDescription = null,
                modifier = Modifier.size(layoutClass.pick(21.dp, 22.dp, 23.dp)),
                tint = leading.color,
            )
        }
    }
}

/**
 * List row: [NccLeading] lead + title/subtitle + optional trailing + faint
 * chevron, laid out by [NccRowScaffold]. A non-null [onClick] makes the row a
 * button.
 */
@Composable
fun NccListRow(
    leading: NccLeading,
    title: String,
    subtitle: String? = null,
    chevron: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // dimmed, titleWeight and maxLines are left at their defaults, so a list row shows an ink
    // title in the RowTitle weight, with title and subtitle each capped at two lines.
    NccRowScaffold(
        leading = { NccLeadingView(leading) },
        title = title,
        subtitle = subtitle,
        chevron = chevron,
        trailing = trailing,
        onClick = onClick,
    )
}

/**
 * The [NccListRow] row scaffold with a caller-supplied [leading] view: min
 * height [NccSize.rowMin], horizontal padding 14/16/18, vertical 10. [dimmed]
 * tones the title to muted; [titleWeight] overrides the title weight;
 * [maxLines] caps both the title and the subtitle.
 */
@Composable
fun NccRowScaffold(
    leading: @Composable () -> Unit,
    title: String,
    subtitle: String? = null,
    chevron: Boolean = false,
    dimmed: Boolean = false,
    titleWeight: FontWeight? = null,
    maxLines: Int = 2,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val layoutClass = LocalNccLayout.current
    // Caller content cannot change the row's outer modifier; minimum height comes from
    // NccSize.rowMin and the row centres its children vertically.
    Row(
        modifier =
        Modifier
            .fillMaxWidth()
            .heightIn(min = NccSize.rowMin(layoutClass))
            .then(
                if (onClick != null) {
                    // A null onClick leaves the row with no click action and no button role; the
                    // clickable is applied before the padding, so the whole row, padding included,
                    // takes taps.
                    Modifier.nccClickable(role = Role.Button, onClick = onClick)
                } else {
                    Modifier
                },
            )
            .padding(
                horizontal = layoutClass.pick(14.dp, 16.dp, 18.dp),
                vertical = 10.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        // weight(1f) gives the text column all width the leading view and trailing cluster leave,
        // so long titles ellipsize instead of pushing the chevron off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // dimmed only changes the title colour; the subtitle is muted either way.
            val titleStyle =
                NccFont.of(
                    NccTextStyle.RowTitle,
                    layoutClass,
                    if (dimmed) BkColor.muted else BkColor.ink,
                )
            // titleWeight replaces just the font weight, keeping the RowTitle size and colour.
            Text(
                text = title,
                style = if (titleWeight != null) titleStyle.copy(fontWeight = titleWeight) else titleStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = maxLines,
            )
            // maxLines applies to each text separately, so with the default 2 a row can show up to
            // four lines of text.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = NccFont.of(NccTextStyle.Meta, layoutClass, BkColor.muted),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = maxLines,
                )
            }
        }
        // The cluster is emitted only when it has content, so a row with neither trailing content
        // nor chevron has no extra 12dp gap at its end.
        if (trailing != null || chevron) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Trailing content comes first, with the chevron always last at the row's end.
                trailing?.invoke()
                if (chevron) {
                    Icon(
                        imageVector = Icons.Filled.ChevronRight,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp, 20.dp),
                        tint = BkColor.faint,
                    )
                }
            }
        }
    }
}

// ————————————————————————————————————————————————————————————————————
// 6. Empty / error states & notice
// ————————————————————————————————————————————————————————————————————

/**
 * Empty-state slot: azure 56dp circle with an azure glyph, a centered
 * card-title-sized title and an optional centered muted message.
 */
@Composable
fun NccEmptyState(
    icon: ImageVector,
    title: String,
    message: String? = null,
    modifier: Modifier = Modifier,
) {
    val layoutClass = LocalNccLayout.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 360dp cap keeps title and message from spreading across wide screens, while the
        // outer box centres the column.
        Column(
            modifier = Modifier.widthIn(max = 360.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The glyph sits at 26dp in a 56dp circle of azure at 10% alpha.
            Box(
                modifier = Modifier
                    .size(56.dp, 56.dp)
                    .clip(CircleShape)
                    .background(BkColor.azure.copy(alpha = 0.10f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp, 26.dp),
                    tint = BkColor.azure,
                )
            }
            // The title uses the CardTitle size but a fixed semibold weight and ink colour,
            // centred so wrapped lines stay balanced.
            Text(
                text = title,
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = NccFont.size(NccTextStyle.CardTitle, layoutClass),
                    fontWeight = FontWeight.SemiBold,
                ),
                textAlign = TextAlign.Center,
            )
            if (message != null) {
                // The message is one sp above the Meta size: a 12sp Meta gives 13sp.
                Text(
                    text = message,
                    style = TextStyle(
                        color = BkColor.muted,
                        fontSize = (NccFont.size(NccTextStyle.Meta, layoutClass).value + 1f).sp,
                    ),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** Error state: [NccEmptyState] with a wifi-off glyph over an outline retry button. */
@Composable
fun NccErrorState(
    title: String,
    message: String?,
    onRetry: () -> Unit,
    retryLabel: String = "Riprova",
    modifier: Modifier = Modifier,
) {
    // The 8dp spacing adds to the empty state's own 24dp bottom padding, so the retry button sits
    // 32dp below the message.
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        NccEmptyState(
            icon = Icons.Filled.WifiOff,
            title = title,
            message = message,
        )
        // NccButton fills the width, so widthIn(max = 240.dp) caps it and the column centres it;
        // the Outline style gives it the per-class button height.
        NccButton(
            text = retryLabel,
            style = NccButtonStyle.Outline,
            icon = Icons.Filled.Refresh,
            modifier = Modifier.widthIn(max = 240.dp),
            onClick = onRetry,
        )
    }
}

/** Notice: tone-tinted [NccCard] + optional azure/amber/red/green glyph + semibold text line in the same colour. */
@Composable
fun NccNotice(
    tone: NccNoticeTone,
    text: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
) {
    val layoutClass = LocalNccLayout.current
    // Each tone maps both to a card tint and, below, to one colour shared by glyph and text; the
    // Info tone reads as azure.
    val tint = when (tone) {
        NccNoticeTone.Info -> NccCardTint.Azure
        NccNoticeTone.Amber -> NccCardTint.Amber
        NccNoticeTone.Danger -> NccCardTint.Danger
        NccNoticeTone.Ok -> NccCardTint.Green
    }
    val glyphColor = when (tone) {
        NccNoticeTone.Info -> BkColor.azure
        NccNoticeTone.Amber -> NccColor.amberText
        NccNoticeTone.Danger -> BkColor.danger
        NccNoticeTone.Ok -> NccColor.okInk
    }
    // 12dp overrides the card's default 16dp padding, making the notice more compact than a plain
    // card.
    NccCard(modifier = modifier, tint = tint, padding = 12.dp) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (icon != null) {
                // The glyph is three dp above the Body text size for the current class.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(NccFont.size(NccTextStyle.Body, layoutClass).value.dp + 3.dp),
                    tint = glyphColor,
                )
            }
            // The text is semibold, one sp above the Meta size, in the same colour as the glyph.
            Text(
                text = text,
                style = TextStyle(
                    color = glyphColor,
                    fontSize = (NccFont.size(NccTextStyle.Meta, layoutClass).value + 1f).sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}

// ————————————————————————————————————————————————————————————————————
// Previews
// ————————————————————————————————————————————————————————————————————

@PreviewLightDark
@Composable
private fun NccComponentsPreview() {
    // Renders one of each main component over the bg colour inside NccTheme, once in light and
    // once in dark mode.
    NccTheme {
        Column(
            modifier = Modifier.background(BkColor.bg).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            NccCard(tint = NccCardTint.Green) {
                NccPill(text = "Confermata", tone = BkChipTone.Ok, icon = Icons.Filled.CheckCircle)
            }
            // Two rows give a single hairline seam between them.
            NccGroup {
                NccListRow(
                    leading = NccLeading.Avatar(name = "Giulia Verdi"),
                    title = "Giulia Verdi",
                    subtitle = "Accettata",
                    chevron = true,
                )
                NccListRow(
                    leading = NccLeading.Tile(Icons.Filled.Shield, BkColor.amber),
                    title = "Domani · Sala grande",
                )
            }
            NccButton(text = "Conferma", style = NccButtonStyle.Azure, icon = Icons.Filled.Check, onClick = {})
            // Destructive has no surface, so this renders as danger-coloured text at 44dp high.
            NccButton(
                text = "Rinuncia alla prenotazione",
                style = NccButtonStyle.Destructive,
                onClick = {},
            )
            // With no icon the notice shows the text line alone.
            NccNotice(tone = NccNoticeTone.Amber, text = "Sessione di prova: modifiche non salvate")
            NccEmptyState(icon = Icons.Filled.Inbox, title = "Niente da confermare")
        }
    }
}

// Loading, empty and error states, each painted over `bg`.
@PreviewScreenSizes
@Composable
private fun NccStatesPreview() {
    // PreviewScreenSizes renders on several device sizes, so per-class sizes and paddings can be
    // compared.
    NccTheme {
        Column(
            modifier = Modifier.fillMaxSize().background(BkColor.bg).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // loading — an azure mark centered in the body.
            Box(modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp), contentAlignment = Alignment.Center) {
                // A 56dp tinted circle around an 18dp azure dot, sized like the empty-state
                // circle.
                Box(
                    modifier = Modifier.size(56.dp).clip(CircleShape).background(BkColor.azure.copy(alpha = 0.10f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(modifier = Modifier.size(18.dp).clip(CircleShape).background(BkColor.azure))
                }
            }
            // Section titles render outside the card.
            NccSectionTitle(text = "Profilo")
            // The card's 16dp padding and the scaffold's own padding both apply, so the row sits
            // further in than inside an NccGroup.
            NccCard {
                // empty — a dimmed row.
                NccRowScaffold(
                    leading = { NccLeadingView(NccLeading.BareIcon(Icons.Filled.Inbox, BkColor.muted)) },
                    title = "Dati non ancora disponibili",
                    titleWeight = FontWeight.Medium,
                    maxLines = Int.MAX_VALUE,
                    dimmed = true,
                )
            }
            // A second section title, followed by a danger notice with a wifi-off glyph.
            NccSectionTitle(text = "Registro")
            // error — a danger notice.
            NccNotice(tone = NccNoticeTone.Danger, text = "Caricamento non riuscito", icon = Icons.Filled.WifiOff)
        }
    }
}

// Shared composable content for the Ncc component samples.
internal object NccComponentsSamples {

    /**
     * Body of the plain NccCard in `lambda$1115553712`.
     */
    internal val `lambda$843465670`: @Composable ColumnScope.() -> Unit = {
        Text("Card semplice")
    }

    /**
     * Body of the Amber-tinted NccCard in `lambda$1115553712`.
     */
    internal val `lambda$_1364213891`: @Composable ColumnScope.() -> Unit = {
        Text("In attesa di conferma")
    }

    /**
     * Rows for the NccGroup sample. Arguments follow NccListRow's parameter order, so the first
     * row has no subtitle, a chevron, no trailing content and an empty onClick that still makes it
     * a button; the second row has neither click nor chevron.
     */
    internal val `lambda$_1869106171`: @Composable () -> Unit = {
        NccListRow(
            NccLeading.Tile(Icons.Filled.Person, BkColor.Azure),
            "Dati personali",
            null,
            true,
            null,
            {}
        )
        NccListRow(NccLeading.Avatar("Mario Rossi"), "Mario Rossi", "Autista")
    }

    /**
     * The full sample column: page padding, 16dp between items, pills, cards, a group, a notice
     * and the buttons.
     */
    internal val `lambda$1115553712`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(NccSpacing.Page),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            NccSectionTitle("Prossima corsa")
            // Shows all three tone paths: Ok and Amber take NccColor inks, and Neutral is the only
            // pill with a visible edge.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NccPill("Confermata", BkChipTone.Ok, Icons.Filled.Check)
                NccPill("Saldo \u20ac 90", BkChipTone.Amber)
                NccPill("Seggiolino", BkChipTone.Neutral, Icons.Outlined.ChildCare)
            }
            NccCard(content = `lambda$843465670`)
            NccCard(tint = NccCardTint.Amber, content = `lambda$_1364213891`)
            NccGroup(content = `lambda$_1869106171`)
            NccNotice(NccNoticeTone.Info, "Il cliente riceve una notifica.", Icons.Outlined.Info)
            NccButton("Dettaglio corsa", NccButtonStyle.Azure, onClick = {})
            // Passes the modifier and enabled flag by name.
            NccButton("Conferma", NccButtonStyle.Navy, modifier = Modifier, enabled = true, onClick = {})
            NccButton("Annulla", NccButtonStyle.Outline, onClick = {})
            NccButton("Esci", NccButtonStyle.Destructive, onClick = {})
            // The spacer has no height, so its only visible effect is the 16dp gap spacedBy puts
            // before it.
            Spacer(Modifier.width(1.dp))
        }
    }

    /**
     * Empty and error states stacked in one padded column; the error uses the default retry label.
     */
    internal val `lambda$_809536612`: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(NccSpacing.Page)) {
            NccEmptyState(Icons.Filled.Person, "Nessuna corsa", "Oggi non hai corse assegnate.")
            // The retry lambda is empty, so the button shows its press semantics but does nothing.
            NccErrorState("Impossibile caricare", "Connessione assente", {})
        }
    }
}
