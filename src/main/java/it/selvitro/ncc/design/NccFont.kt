/*
 * Defines the type scale as a closed set of text styles. Each style gets a point size chosen per
 * layout class through pick, and a font weight that does not depend on the class. The function of
 * joins size and weight, plus an optional colour, into a Compose TextStyle through nccTextStyle.
 * Adding a Style constant needs a new branch in both when expressions, because both are
 * exhaustive.
 */
package it.selvitro.ncc.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/** The type scale — every size, by class. */
object NccFont {
    enum class Style {
        LargeTitle, PushTitle, Kicker, Section, CardLabel, CardTitle,
        RowTitle, Body, Meta, Caption, Pill, AmountXL, AmountL, AmountM, Button,
    }

    /**
     * Returns a bare Float rather than a unit; for example, Body yields 15f for the compact class
     * and 16f for regular.
     */
    fun size(style: Style, c: NccLayoutClass): Float = when (style) {
        Style.LargeTitle -> c.pick(compact = 34f, regular = 38f, wide = 42f)
        Style.PushTitle -> c.pick(compact = 28f, regular = 32f, wide = 36f)
        Style.Kicker -> c.pick(compact = 13f, regular = 14f, wide = 15f)
        Style.Section -> c.pick(compact = 20f, regular = 21f, wide = 22f)
        Style.CardLabel -> c.pick(compact = 12f, regular = 12.5f, wide = 13f)
        Style.CardTitle -> c.pick(compact = 17f, regular = 18f, wide = 19f)
        Style.RowTitle -> c.pick(compact = 15f, regular = 16f, wide = 16f)
        Style.Body -> c.pick(compact = 15f, regular = 16f, wide = 16f)
        Style.Meta -> c.pick(compact = 13f, regular = 14f, wide = 14f)
        Style.Caption -> c.pick(compact = 12f, regular = 12.5f, wide = 13f)
        Style.Pill -> c.pick(compact = 12f, regular = 13f, wide = 13f)
        Style.AmountXL -> c.pick(compact = 34f, regular = 38f, wide = 42f)
        Style.AmountL -> c.pick(compact = 24f, regular = 26f, wide = 28f)
        Style.AmountM -> c.pick(compact = 17f, regular = 18f, wide = 18f)
        Style.Button -> c.pick(compact = 16f, regular = 16f, wide = 17f)
    }

    /**
     * Pill is Bold like the titles but sits in its own branch; only AmountXL is ExtraBold.
     */
    fun weight(style: Style): FontWeight = when (style) {
        Style.LargeTitle, Style.PushTitle, Style.Section, Style.CardTitle,
        Style.AmountL, Style.AmountM, -> FontWeight.Bold
        Style.Kicker, Style.Body, Style.Meta, Style.Caption -> FontWeight.Normal
        Style.CardLabel, Style.RowTitle, Style.Button -> FontWeight.SemiBold
        Style.Pill -> FontWeight.Bold
        Style.AmountXL -> FontWeight.ExtraBold
    }

    /**
     * Only the three Amount styles count here, and of passes this result on as the tabular flag.
     */
    fun isAmount(style: Style): Boolean =
        style == Style.AmountXL || style == Style.AmountL || style == Style.AmountM

    fun of(style: Style, c: NccLayoutClass, color: Color = Color.Unspecified): TextStyle =
        nccTextStyle(size(style, c), weight(style), color = color, tabular = isAmount(style))
}
