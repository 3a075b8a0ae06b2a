/*
 * Turns an NccTextStyle and an NccLayoutClass into text settings. size picks one of three sizes
 * per style through the layout class, and weight picks a weight from the style alone. of combines
 * both into a Compose TextStyle, so callers only need the style, the layout class and an optional
 * colour.
 */
package it.selvitro.core.design.v2

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

/**
 * Dimensioni e pesi dei testi per classe di layout.
 */
object NccFont {

    /**
     * The when has no else branch, so any new NccTextStyle must get a case here and in weight.
     */
    fun size(style: NccTextStyle, c: NccLayoutClass): TextUnit = when (style) {
        NccTextStyle.LargeTitle -> c.pick(34f, 38f, 42f).sp
        NccTextStyle.PushTitle -> c.pick(28f, 32f, 36f).sp
        NccTextStyle.Section -> c.pick(13f, 14f, 15f).sp
        NccTextStyle.CardTitle -> c.pick(20f, 21f, 22f).sp
        NccTextStyle.CardLabel -> c.pick(12f, 12.5f, 13f).sp
        NccTextStyle.RowTitle -> c.pick(17f, 18f, 19f).sp
        NccTextStyle.Body -> c.pick(15f, 16f, 16f).sp
        NccTextStyle.Meta -> c.pick(15f, 16f, 16f).sp
        NccTextStyle.Caption -> c.pick(13f, 14f, 14f).sp
        NccTextStyle.Kicker -> c.pick(12f, 12.5f, 13f).sp
        NccTextStyle.Pill -> c.pick(12f, 13f, 13f).sp
        NccTextStyle.Button -> c.pick(16f, 16f, 17f).sp
        // Same sizes as LargeTitle. It differs only in its ExtraBold weight and tabular digits.
        NccTextStyle.AmountXL -> c.pick(34f, 38f, 42f).sp
        NccTextStyle.AmountL -> c.pick(24f, 26f, 28f).sp
        NccTextStyle.AmountM -> c.pick(17f, 18f, 18f).sp
    }

    /**
     * The weight ignores the layout class, so a style keeps its weight on every screen size.
     */
    fun weight(style: NccTextStyle): FontWeight = when (style) {
        NccTextStyle.LargeTitle, NccTextStyle.PushTitle,
        NccTextStyle.Section, NccTextStyle.CardTitle,
        NccTextStyle.AmountL, NccTextStyle.AmountM,
        -> FontWeight.Bold

        // Pill gets the same Bold weight as the group above.
        NccTextStyle.Pill -> FontWeight.Bold
        NccTextStyle.AmountXL -> FontWeight.ExtraBold

        NccTextStyle.CardLabel, NccTextStyle.RowTitle, NccTextStyle.Button,
        -> FontWeight.SemiBold

        NccTextStyle.Body, NccTextStyle.Meta, NccTextStyle.Caption,
        NccTextStyle.Kicker,
        -> FontWeight.Normal
    }

    /**
     * Typed text style at the given layout class. Colour defaults to ink.
     * AmountXL/L/M use tabular numerals.
     */
    fun of(
        style: NccTextStyle,
        c: NccLayoutClass,
        color: Color = BkColor.ink,
    ): TextStyle = TextStyle(
        color = color,
        fontSize = size(style, c),
        fontWeight = weight(style),
        fontFeatureSettings = when (style) {
            // Any other style passes null and keeps the font's default glyph features.
            NccTextStyle.AmountXL, NccTextStyle.AmountL, NccTextStyle.AmountM -> "tnum"
            else -> null
        },
    )
}
