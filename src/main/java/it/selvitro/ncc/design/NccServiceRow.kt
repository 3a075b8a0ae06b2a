/*
 * Provides Compose building blocks for NCC service lists: a circular initials avatar, a bordered
 * square icon button, a supplier pill, a timeline row with a time column, dot and connecting line,
 * and the service row itself. Most of them read the current layout class through nccLayout() and
 * choose sizes with pick from three candidate values. NccServiceRow measures its own width into
 * state and passes it with the requested density to NccServiceRules.resolve. It then hands
 * rendering of the chosen variant to ServiceRowParts.
 */
package it.selvitro.ncc.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.model.RideLive
import it.selvitro.core.model.ServiceCard

/**
 * Splits on single spaces and drops empty pieces, so repeated spaces are ignored. It takes the
 * first character of at most two words and uppercases the result: "mario rossi bianchi" gives
 * "MR". An empty or all-space name gives "?".
 */
internal fun nccInitials(name: String): String {
    val initials = name.split(" ")
        .filter { it.isNotEmpty() }
        .take(2)
        .map { it.first().toString() }
        .joinToString(separator = "")
        .uppercase()
    return if (initials.isEmpty()) "?" else initials
}

@Composable
fun NccAvatar(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp? = null,
    style: NccAvatarStyle = NccAvatarStyle.Navy,
) {
    // An explicit size wins; otherwise the diameter follows the icon tile size for the current
    // layout class.
    val diameter = size ?: NccSize.iconTile(nccLayout())
    val (bg, fg) = when (style) {
        NccAvatarStyle.Navy -> BkColor.ink to Color.White
        NccAvatarStyle.Soft -> BkColor.azure.copy(alpha = 0.12f) to BkColor.azure
        NccAvatarStyle.Danger -> BkColor.dangerBg to BkColor.danger
    }
    // clearAndSetSemantics with an empty block removes the initials from the accessibility tree,
    // so screen readers skip the avatar.
    Box(
        modifier = modifier
            .size(diameter)
            .background(bg, CircleShape)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // The font size scales with the circle, at 38% of the diameter's value: a 40.dp avatar
        // gets size 15.2.
        NccText(
            nccInitials(name),
            softWrap = false,
            maxLines = 1,
            style = nccTextStyle(
                size = diameter.value * 0.38f,
                weight = FontWeight.SemiBold,
                color = fg,
            ),
        )
    }
}

@Composable
fun NccSquareIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    testTag: String? = null,
) {
    val nlc = nccLayout()
    // One shape is shared by clip, background and border, so the ripple, fill and stroke all
    // follow the same rounded corners.
    val shape = RoundedCornerShape(NccRadius.tile)
    Box(
        modifier = modifier
            .size(NccSize.squareButton(nlc))
            .clip(shape)
            .background(Color.White, shape)
            .border(1.dp, BkColor.line2, shape)
            .clickable(
                role = Role.Button,
                onClickLabel = contentDescription,
                onClick = onClick,
            )
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(nlc.pick(22.dp, 22.dp, 24.dp)),
            tint = BkColor.ink,
        )
    }
}

@Composable
fun NccSupplierPill(
    label: String,
    modifier: Modifier = Modifier,
) {
    val nlc = nccLayout()
    val pillSize = NccFont.size(NccFont.Style.Pill, nlc)
    // Labels are matched exactly and case-sensitively. Only "Blue Keys" and "Diretto" get their
    // own colours, and every other label falls back to muted text on a field background.
    val color = when {
        label == "Blue Keys" -> BkColor.azure
        label == "Diretto" -> NccColor.okInk
        else -> BkColor.muted
    }
    val bg = when {
        label == "Blue Keys" -> BkColor.azure.copy(alpha = 0.1f)
        label == "Diretto" -> BkColor.okBg
        else -> BkColor.fieldBg
    }
    // Only the fallback style gets a border, because the two known labels already stand out
    // through their tinted backgrounds.
    val showBorder = label != "Blue Keys" && label != "Diretto"
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(bg, CircleShape)
            .then(if (showBorder) Modifier.border(1.dp, BkColor.line, CircleShape) else Modifier)
            .padding(
                horizontal = nlc.pick(9.dp, 10.dp, 11.dp),
                vertical = nlc.pick(4.dp, 5.dp, 5.dp),
            ),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The building icon is dropped in the Compact layout. Elsewhere it is sized to the pill's
        // font size, read as dp.
        if (nlc != NccLayoutClass.Compact) {
            Icon(
                imageVector = NccIcons.Building,
                contentDescription = null,
                modifier = Modifier.size(pillSize.dp),
                tint = color,
            )
        }
        NccText(
            label,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = nccTextStyle(size = pillSize, weight = FontWeight.SemiBold, color = color),
        )
    }
}

@Composable
fun NccTimelineRow(
    time: String,
    accent: Color,
    modifier: Modifier = Modifier,
    isFirst: Boolean = true,
    isLast: Boolean = false,
    gap: Dp = 0.dp,
    content: @Composable () -> Unit,
) {
    val nlc = nccLayout()
    val dotDiameter = nlc.pick(10.dp, 11.dp, 12.dp)
    val dotCenterY = nlc.pick(20.dp, 22.dp, 24.dp)
    // The width grows with the font scale but never shrinks below its base: 50.dp at fontScale 1.3
    // becomes 65.dp.
    val timeColumnWidth = nlc.pick(44.dp, 50.dp, 56.dp) * LocalDensity.current.fontScale.coerceAtLeast(1f)
    val columnGap = nlc.pick(8.dp, 12.dp, 14.dp)
    val lineColor = BkColor.line2

    Row(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // The row is spaced by columnGap, so the spacer holding the dot starts at
                // timeColumnWidth + columnGap. The line runs through the middle of that spacer.
                val lineX = (timeColumnWidth + columnGap + dotDiameter / 2).toPx()
                val cy = dotCenterY.toPx()
                val dotPx = dotDiameter.toPx()
                val stroke = 1.5.dp.toPx()

                // dotCenterY is used as the top of the dot. With the middle sizes the dot spans 22
                // to 33 dp and is centred at 27.5 dp. The upper segment runs from the row top to
                // the dot, and is skipped on the first row so the timeline starts at the dot.
                if (!isFirst) {
                    drawLine(lineColor, Offset(lineX, 0f), Offset(lineX, cy), stroke)
                }
                drawCircle(accent, radius = dotPx / 2, center = Offset(lineX, cy + dotPx / 2))
                if (!isLast) {
                    // The lower segment goes from the dot's bottom to the full row height, which
                    // includes the bottom gap padding. This lets the line reach the next row, and
                    // it is skipped on the last row.
                    drawLine(lineColor, Offset(lineX, cy + dotPx), Offset(lineX, size.height), stroke)
                }
            },
        horizontalArrangement = Arrangement.spacedBy(columnGap),
        verticalAlignment = Alignment.Top,
    ) {
        NccText(
            time,
            modifier = Modifier
                .width(timeColumnWidth)
                .padding(top = dotCenterY + dotDiameter / 2 - nlc.pick(10.dp, 11.dp, 12.dp)),
            softWrap = false,
            maxLines = 1,
            style = nccTextStyle(
                size = nlc.pick(15f, 16f, 17f),
                weight = FontWeight.SemiBold,
                color = BkColor.ink,
                tabular = true,
            ),
        )
        // Reserves the horizontal room where drawBehind paints the dot and line; the spacer itself
        // draws nothing.
        Spacer(Modifier.width(dotDiameter))
        // Takes the remaining width. The bottom gap separates consecutive entries while the
        // connecting line keeps running through it.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = gap),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

@Composable
fun NccServiceRow(
    service: ServiceCard,
    modifier: Modifier = Modifier,
    supplier: String? = null,
    density: NccServiceDensity = NccServiceDensity.Auto,
    kicker: String? = null,
    onClick: (() -> Unit)? = null,
    testTag: String? = null,
    lateMinutes: Int? = null,
    live: RideLive? = null,
) {
    val nlc = nccLayout()
    // Clipping before clickable keeps the ripple inside the card corners. Without onClick the row
    // has no click handling or button role.
    val interactive = if (onClick != null) {
        Modifier
            .clip(RoundedCornerShape(NccRadius.card))
            .clickable(role = Role.Button, onClick = onClick)
    } else {
        Modifier
    }
    // rowModifier goes to the chosen variant, while the caller's modifier goes to the outer
    // measuring Box.
    val rowModifier = Modifier
        .then(interactive)
        .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)

    // Measure actual row width to drive Auto density.
    var rowWidthDp by remember { mutableStateOf<Float?>(null) }
    val localDensity = LocalDensity.current
    // Keyed on the density so that a density change rebuilds the lambda. It converts the measured
    // pixel width to a dp value.
    val onResized = remember(localDensity) {
        { w: IntSize -> rowWidthDp = with(localDensity) { w.width.toDp().value } }
    }

    // An empty supplier string is treated the same as no supplier.
    val supplierLabel = supplier?.takeIf { it.isNotEmpty() }
    val late = NccServiceRules.latePill(lateMinutes)
    val livePill = NccLiveRules.rowPill(service.status, live)
    // widthDp is null on the first composition, before any size has been reported.
    val parts = ServiceRowParts(
        service = service,
        supplier = supplierLabel,
        kicker = kicker,
        layout = nlc,
        widthDp = rowWidthDp,
        lateValue = late,
        live = livePill,
    )

    // Every reported size change writes rowWidthDp, which triggers recomposition, so the density
    // can switch once the real width is known.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .onSizeChanged(onResized),
        contentAlignment = Alignment.TopStart,
    ) {
        // Any resolved value other than Wide or Compact renders the Full layout.
        when (NccServiceRules.resolve(density, nlc, rowWidthDp)) {
            NccServiceDensity.Wide -> parts.Wide(rowModifier)
            NccServiceDensity.Compact -> parts.Compact(rowModifier)
            else -> parts.Full(rowModifier)
        }
    }
}
