/*
 * Provides Compose building blocks for a ledger screen: a pager card, a selectable filter pill, a
 * horizontal list that runs past the page gutter, a compact button in five color styles, and a
 * wrapping row. Most of them call nccLayout() once and pass the result to layout.pick(...), which
 * picks one of three sizes for heights, paddings and icons. The pager passes its layout value to
 * its private arrow helper, so the row and both arrows size themselves from the same layout class.
 * Colors come from BkColor and NccColor, and the horizontal list reads the current gutter from
 * LocalNccPageGutter.
 */
package it.selvitro.ncc.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor

/**
 * Pager scorrevole.
 * `[←] titolo · dettaglio [→]` su una riga, oppure impilato se non entra.
 */
@Composable
fun NccPagerCard(
    title: String,
    detail: String?,
    canGoBack: Boolean,
    canGoForward: Boolean,
    onBack: () -> Unit,
    onForward: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The layout class is read once here and handed to both PagerArrow calls, so the arrows and
    // the row pick from the same size set.
    val layout = nccLayout()

    // This shape is 2dp rounder than the tile radius and is used by both background and border, so
    // the fill and the outline follow the same corners.
    val shape = RoundedCornerShape(NccRadius.tile + 2.dp)

    // Font per testi
    val titleFont = NccFont.size(NccFont.Style.CardTitle, layout)
    // The title is bold, monospaced and ink-colored, and metaStyle serves both the detail and the
    // dot separator.
    val titleStyle = nccTextStyle(titleFont, FontWeight.Bold, BkColor.ink, mono = true)
    val metaStyle = nccFont(NccFont.Style.Meta, BkColor.muted)

    // Altezza minima della riga
    val btnHeight = layout.pick(50.dp, 52.dp, 54.dp)

    // The row uses heightIn(min) rather than a fixed height, so it can grow when the stacked
    // variant needs two lines. The weight(1f) center box takes whatever width the two fixed-width
    // arrows leave.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = btnHeight)
            .background(BkColor.card, shape)
            .border(width = 1.dp, color = BkColor.line, shape = shape),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Freccia Sinistra
        PagerArrow(
            icon = NccIcons.chevronLeftThin,
            enabled = canGoBack,
            label = "Precedente",
            layout = layout,
            onClick = onBack,
        )

        // Contenuto Centrale: Titolo · Detail
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // Si usa la prima variante che entra nella larghezza disponibile
            NccFirstThatFits(
                // Tentativo 1: Inline
                {
                    // In the inline variant, softWrap false and maxLines 1 keep title and detail
                    // on a single line each, spaced 8dp apart.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        NccText(
                            text = title,
                            softWrap = false,
                            maxLines = 1,
                            style = titleStyle
                        )
                        // With a null detail, only the title is shown, with no dot separator.
                        if (detail != null) {
                            NccText(
                                text = "·",
                                style = metaStyle.copy(color = BkColor.faint)
                            )
                            NccText(
                                text = detail,
                                softWrap = false,
                                maxLines = 1,
                                style = metaStyle
                            )
                        }
                    }
                },
                // Tentativo 2: Stacked (Backup)
                {
                    // The stacked variant sets no line limit, so the title and detail are centered
                    // and may wrap within the available width.
                    Column(verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        NccText(
                            text = title,
                            textAlign = TextAlign.Center,
                            style = titleStyle
                        )
                        if (detail != null) {
                            NccText(
                                text = detail,
                                textAlign = TextAlign.Center,
                                style = metaStyle
                            )
                        }
                    }
                }
            )
        }

        // Freccia Destra
        PagerArrow(
            icon = NccIcons.chevronRightThin,
            enabled = canGoForward,
            label = "Successivo",
            layout = layout,
            onClick = onForward,
        )
    }
}

/**
 * Draws a fixed-width tap target holding a chevron icon; the width is 48, 52 or 56dp by layout,
 * and the minimum height matches the card row. When disabled, the click handler is turned off and
 * the icon is tinted faint at 40% alpha, but it keeps its space so the center text does not shift.
 * The label is used both as the click action label and as the icon's content description.
 */
@Composable
private fun PagerArrow(
    icon: ImageVector,
    enabled: Boolean,
    label: String,
    layout: NccLayoutClass,
    onClick: () -> Unit,
) {
    val iconSize = layout.pick(24.dp, 25.dp, 26.dp)
    // These values match NccPagerCard's btnHeight, so each arrow fills at least the row's minimum
    // height.
    val btnHeight = layout.pick(50.dp, 52.dp, 54.dp)
    val btnWidth = layout.pick(48.dp, 52.dp, 56.dp)

    val modifier2 = Modifier.width(btnWidth).heightIn(min = btnHeight)

    Box(
        modifier = modifier2
            .clickable(enabled = enabled, onClickLabel = label, role = Role.Button) { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            tint = if (enabled) BkColor.ink else BkColor.faint.copy(alpha = 0.4f),
            modifier = Modifier.size(iconSize)
        )
    }
}

/**
 * Pill filtro stato/tipo.
 * Accent ink attivo. Altezza 36/38/40, fetta Meta, semibold.
 */
@Composable
fun NccFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    testTag: String? = null
) {

    val layout = nccLayout()
    // The chip height, for example 36dp on the first layout class, is fixed. The horizontal
    // padding below then sets the chip's width around the single-line label.
    val chipHeight = layout.pick(36.dp, 38.dp, 40.dp)

    // The order of this chain matters. Clipping to CircleShape before clickable keeps the ripple
    // inside the pill. The border is added only when the chip is not selected, so a selected chip
    // is a solid ink fill. Padding comes last, so it sits inside the clickable area.
    Box(
        modifier = modifier
            .height(chipHeight)
            .clip(CircleShape)
            .background(
                color = if (selected) BkColor.ink else BkColor.card,
                shape = CircleShape
            )
            .then(
                if (!selected) Modifier.border(1.dp, BkColor.line2, CircleShape)
                else Modifier
            )
            .clickable(role = Role.Tab) { onClick() }
            .semantics {
                // "this." is required because the parameter named selected shadows the semantics
                // property. Together with Role.Tab, it lets accessibility services announce the
                // chip's selected state.
                this.selected = selected
            }
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .padding(horizontal = layout.pick(14.dp, 16.dp, 18.dp)),
        contentAlignment = Alignment.Center
    ) {
        // The label is white on the ink fill when selected and ink on the card color otherwise.
        NccText(
            text = label,
            softWrap = false,
            maxLines = 1,
            style = nccTextStyle(
                size = NccFont.size(NccFont.Style.Meta, layout), // Usa fetta Meta
                weight = FontWeight.SemiBold,
                color = if (selected) Color.White else BkColor.ink
            )
        )
    }
}



/**
 * Lista orizzontale full-bleed.
 * Elimina la contentPadding orizzontale globale, applica la gutter
 * SOLO come padding di contentPadding nel LazyRow.
 */
@Composable
fun NccEdgeToEdgeScroll(
    modifier: Modifier = Modifier,
    spacing: Dp = 8.dp,
    content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit
) {
    // Without a provided gutter this falls back to 0dp, so the layout step below adds no width and
    // the list acts as a plain full-width LazyRow.
    val gutter = LocalNccPageGutter.current ?: 0.dp

    // In this worked example, gutter 16dp at density 2 gives extraWidth 64px. With a bounded max
    // of 360px, the list is measured at up to 424px, reports 360px to its parent, and is placed at
    // -32px, so it reaches 32px past each edge. contentPadding then insets the first and last
    // items by the gutter, so at rest they line up with the page gutter. An unbounded max width is
    // left unchanged.
    LazyRow(
        modifier = modifier.fillMaxWidth().layout { measurable, constraints ->
            val extraWidth = (gutter * 2).roundToPx()

            // Allarghiamo il contenuto di 2*gutter
            val placeable = measurable.measure(
                constraints.copy(
                    minWidth = constraints.minWidth + extraWidth,
                    maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth + extraWidth else constraints.maxWidth
                )
            )

            // Diciamo al genitore che la larghezza è quella originale (non allargata),
            // ma poi disegniamo il bambino spostato a sinistra di 'gutter' pixel.
            // Questo fa "uscire" il rettangolo di clipping.
            layout((placeable.width - extraWidth), placeable.height) {
                // The negative x offset is the half of extraWidth that pushes the widened list
                // under the left gutter.
                placeable.place(-gutter.roundToPx(), 0)
            }
        },
        contentPadding = PaddingValues(horizontal = gutter),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}


/**
 * Pulsante compatto.
 *
 *   - Outline: bg bianco, bordo e testo azure.
 *   - Azure: bg azure, testo bianco.
 *   - Navy: bg ink, testo bianco.
 *   - OkOutline: bg bianco, bordo verde, testo okInk.
 *   - DestructiveOutline: bg bianco, bordo e testo danger.
 *
 * Altezza: [NccSize.smallButton].
 * Font: [NccFont.Style.Button] ridotto di 1.5 rispetto alla fetta base.
 */
@Composable
fun NccSmallButton(
    title: String,
    onClick: () -> Unit,
    style: NccSmallButtonStyle,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    testTag: String? = null
) {
    // btnFont is a plain number. It is used as the text size and, plus 3, as the icon size in dp.
    val layout = nccLayout()
    // Ridotto di 1.5 rispetto alla fetta base Button
    val btnFont = NccFont.size(NccFont.Style.Button, layout) - 1.5f

    // The corners are 2dp tighter than the tile radius.
    val shape = RoundedCornerShape(NccRadius.tile - 2.dp)

    // --- CONFIGURAZIONE STILI ---
    val contentColor = when(style) {
        NccSmallButtonStyle.Azure -> Color.White
        NccSmallButtonStyle.Navy -> Color.White
        NccSmallButtonStyle.Outline -> BkColor.azure
        NccSmallButtonStyle.OkOutline -> NccColor.okInk
        NccSmallButtonStyle.DestructiveOutline -> BkColor.danger
    }

    // A null border color for the filled styles means no border modifier is added below.
    val borderColor = when(style) {
        NccSmallButtonStyle.Azure, NccSmallButtonStyle.Navy -> null
        NccSmallButtonStyle.Outline -> BkColor.azure
        NccSmallButtonStyle.DestructiveOutline -> BkColor.danger
        NccSmallButtonStyle.OkOutline -> BkColor.ok
    }

    // The three outline styles share a white background and differ only in border and content
    // color.
    val backgroundColor = when(style) {
        NccSmallButtonStyle.Azure -> BkColor.azure
        NccSmallButtonStyle.Navy -> BkColor.ink
        NccSmallButtonStyle.Outline,
        NccSmallButtonStyle.OkOutline,
        NccSmallButtonStyle.DestructiveOutline -> Color.White
    }

    // Modifier base
    val baseModifier = modifier
        .height(NccSize.smallButton(layout))
        .let { mod -> if (!enabled && !isLoading) mod.alpha(0.22f) else mod.alpha(1.0f) }

    // Modifier interne al bottone
    val buttonShapeModifier = baseModifier
        .clip(shape)
        .background(backgroundColor, shape)
        .then(if (borderColor != null) Modifier.border(1.dp, borderColor, shape) else Modifier)
        .clickable(
            enabled = enabled && !isLoading,
            role = Role.Button,
            onClick = onClick
        )
        .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
        .clearAndSetSemantics { contentDescription = title }
        .padding(horizontal = layout.pick(14.dp, 16.dp, 18.dp))

    // A disabled button that is not loading is dimmed to 0.22 alpha; a loading button keeps full
    // opacity but is not clickable. clearAndSetSemantics replaces the children's semantics with
    // the title alone, so the spinner and icon are not announced separately.
    Row(
        modifier = buttonShapeModifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Loading o Icona
        if (isLoading) {
            // While loading, a fixed 16dp spinner in the content color takes the icon's place, and
            // the icon is not drawn.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = contentColor,
                strokeWidth = 2.dp
            )
        } else if (icon != null) {
            // For example, if the base Button size is 15, then btnFont is 13.5 and the icon is
            // 16.5dp. This keeps the icon in step with the text size across layout classes.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = contentColor,
                modifier = Modifier.size(btnFont.plus(3).dp)
            )
        }

        // The title uses the same contentColor as the icon and spinner, and minScale is set to
        // 0.85f.
        NccFitText(
            text = title,
            style = nccTextStyle(
                btnFont,
                FontWeight.SemiBold,
                contentColor
            ),
            minScale = 0.85f
        )
    }
}

/**
 * Flow con vertical align center (`Flex(Row, GAP 14, wrap, align center)`).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NccFlowRow(
    modifier: Modifier = Modifier,
    horizontalSpacing: Dp = 14.dp,
    verticalSpacing: Dp = 8.dp,
    content: @Composable FlowRowScope.() -> Unit
) {
    // Items wrap onto new lines when the width runs out, with horizontalSpacing between items and
    // verticalSpacing between lines. itemVerticalAlignment centers each item within the height of
    // its own line.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
        verticalArrangement = Arrangement.spacedBy(verticalSpacing),
        itemVerticalAlignment = Alignment.CenterVertically,
        content = content
    )
}
