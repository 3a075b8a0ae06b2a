/*
 * Builds detail-screen rows: fact rows that merge a label and an optional value into one styled
 * string, an outlined contact button, and person rows that show an avatar, a name, a role and
 * optional trailing content. Each composable reads nccLayout() first and scales its paddings,
 * heights and font sizes from it through pick and NccFont. The String overload of NccFactRow wraps
 * its arguments into AnnotatedStrings and delegates to the AnnotatedString version. NccPersonRow
 * passes candidate arrangements to NccFirstThatFits in a fixed order, widest first, and every
 * candidate renders PersonIdentity with the same trailing lambda.
 */
package it.selvitro.ncc.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor

/**
 * Contact and fact rows: an icon, a label with an optional value, and trailing content.
 */
@Composable
fun NccFactRow(
    icon: ImageVector,
    label: AnnotatedString,
    modifier: Modifier = Modifier,
    value: AnnotatedString? = null,
    iconColor: Color = BkColor.azure,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val layout = nccLayout()
    // Label and value go into one annotated string so they render as a single text that wraps
    // together: the label in semibold ink, the separator faint, the value muted.
    val labelText = buildAnnotatedString {
        withStyle(SpanStyle(color = BkColor.ink, fontWeight = FontWeight.SemiBold)) {
            append(label)
        }
        // A null value shows only the label, with no separator. For example, label "Phone" and
        // value "123" render as "Phone  ·  123".
        if (value != null) {
            withStyle(SpanStyle(color = BkColor.faint)) { append("  ·  ") }
            withStyle(SpanStyle(color = BkColor.muted)) {
                append(value)
            }
        }
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = layout.pick(46.dp, 50.dp, 54.dp))
            .padding(horizontal = layout.pick(14.dp, 16.dp, 18.dp), vertical = layout.pick(10.dp, 11.dp, 12.dp)),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph size follows the Body font size plus 5, so a Body size of 15 gives a 20.dp
        // glyph.
        NccGlyph(icon, iconColor, (NccFont.size(NccFont.Style.Body, layout) + 5).dp, 24.dp)
        // weight(1f) gives the text all the width left over, which keeps the trailing content at
        // the row's end. The text is one size step above Meta.
        NccText(
            text = labelText,
            modifier = Modifier.weight(1f),
            style = nccTextStyle(NccFont.size(NccFont.Style.Meta, layout) + 1),
        )
        // Trailing runs inside the RowScope after the text, so it can use row modifiers such as
        // weight or align.
        trailing()
    }
}

/**
 * String overload. A null value stays null through the let, so the delegated row shows no
 * separator.
 */
@Composable
fun NccFactRow(
    icon: ImageVector,
    label: String,
    value: String?,
    modifier: Modifier = Modifier,
    iconColor: Color = BkColor.azure,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    NccFactRow(
        icon = icon,
        label = AnnotatedString(label),
        value = value?.let { AnnotatedString(it) },
        iconColor = iconColor,
        modifier = modifier,
        trailing = trailing,
    )
}

@Composable
fun NccContactButton(
    title: String,
    icon: ImageVector,
    tint: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    testTag: String? = null,
) {
    val layout = nccLayout()
    // The corners are 2.dp tighter than the shared tile radius.
    val shape = RoundedCornerShape(NccRadius.tile - 2.dp)
    // Modifier order matters here. clip comes before the background and clickable so the ripple
    // stays inside the rounded shape. clearAndSetSemantics replaces the children's semantics with
    // the title alone, so the icon and the text are not read separately. The test tag is added
    // only when one is given.
    Row(
        modifier = modifier
            .height(NccSize.smallButton(layout))
            .clip(shape)
            .background(Color.White, shape)
            .border(1.dp, tint.copy(alpha = .7f), shape)
            .clickable(role = Role.Button, onClick = onClick)
            .then(testTag?.let { Modifier.testTag(it) } ?: Modifier)
            .clearAndSetSemantics { contentDescription = title }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is 3 larger than the Meta font size. For example, 13 gives a 16.dp icon.
        val fontSize = NccFont.size(NccFont.Style.Meta, layout)
        Icon(
            icon,
            null,
            modifier = Modifier.size((fontSize + 3).dp),
            tint = tint,
        )
        // The title stays on one unwrapped line so the button keeps its fixed smallButton height.
        NccText(
            title,
            softWrap = false,
            maxLines = 1,
            style = nccTextStyle(fontSize, FontWeight.SemiBold, tint),
        )
    }
}

@Composable
fun NccPersonRow(
    name: String,
    role: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val layout = nccLayout()
    // Both branches use this one modifier, so the caller's modifier is applied to exactly one Row.
    val rowModifier = modifier
        .fillMaxWidth()
        .padding(horizontal = layout.pick(14.dp, 16.dp, 18.dp), vertical = layout.pick(12.dp, 12.dp, 14.dp))
    // With no trailing content there is nothing to fit. The identity is shown on one line only on
    // regular or wider layouts.
    if (trailing == null) {
        Row(rowModifier, verticalAlignment = Alignment.Top) {
            PersonIdentity(name, role, layout.isRegularOrWider())
        }
        return
    }

    // The expanded flag chooses between a one-line identity and the name stacked over the role.
    val horizontalTrailingLayout = @Composable { expanded: Boolean ->
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PersonIdentity(name, role, expanded)
            // The weighted spacer pushes the trailing content to the end and keeps a gap of at
            // least 8.dp.
            Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
            // IntrinsicSize.Max sizes the trailing row to the widest intrinsic width of its
            // content.
            Row(
                modifier = Modifier.width(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                trailing()
            }
        }
    }
    // This is the stacked fallback. The identity is always in stacked form, and the trailing
    // content sits in a full-width row 10.dp below it.
    val stackedTrailingLayout = @Composable {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PersonIdentity(name, role, false)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                trailing()
            }
        }
    }

    // Candidate layouts, from the widest to the stacked fallback.
    Row(rowModifier, verticalAlignment = Alignment.Top) {
        // Only regular or wider layouts try the expanded one-line identity first. Compact layouts
        // start with the stacked-identity horizontal variant.
        if (layout.isRegularOrWider()) {
            NccFirstThatFits(
                { horizontalTrailingLayout(true) },
                { horizontalTrailingLayout(false) },
                { stackedTrailingLayout() },
            )
        } else {
            NccFirstThatFits(
                { horizontalTrailingLayout(false) },
                { stackedTrailingLayout() },
            )
        }
    }
}

/** Avatar with name and role, either on one line or stacked. */
@Composable
private fun PersonIdentity(name: String, role: String, horizontal: Boolean) {
    val layout = nccLayout()
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        NccAvatar(name, size = layout.pick(40.dp, 44.dp, 48.dp))
        if (horizontal) {
            val metaFontSize = NccFont.size(NccFont.Style.Meta, layout)
            // The name keeps the RowTitle style passed to NccText. The separator and the role
            // override it with the Meta font size and normal weight.
            val value = buildAnnotatedString {
                append(name)
                withStyle(
                    SpanStyle(
                        color = BkColor.faint,
                        fontSize = nccTextStyle(metaFontSize).fontSize,
                        fontWeight = FontWeight.Normal,
                    ),
                ) {
                    append("  ·  ")
                }
                withStyle(
                    SpanStyle(
                        color = BkColor.muted,
                        fontSize = nccTextStyle(metaFontSize).fontSize,
                        fontWeight = FontWeight.Normal,
                    ),
                ) {
                    append(role)
                }
            }
            NccText(
                text = value,
                style = NccFont.of(NccFont.Style.RowTitle, layout, BkColor.ink),
            )
        } else {
            // In stacked form the name is bold and ellipsized to one line, and the role uses the
            // muted Caption style with no line limit.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                NccText(
                    name,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = nccTextStyle(
                        NccFont.size(NccFont.Style.RowTitle, layout),
                        FontWeight.Bold,
                        BkColor.ink,
                    ),
                )
                NccText(role, style = nccFont(NccFont.Style.Caption, BkColor.muted))
            }
        }
    }
}
