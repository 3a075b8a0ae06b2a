/*
 * Passes the layout class, page gutter and prominent-form flag down the composition, sets the
 * layout class from measured width, and builds text styles from raw values or from an NccFont
 * style.
 */
package it.selvitro.ncc.design

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/**
 * Readers with no provider above them get Compact.
 */
val LocalNccLayout = compositionLocalOf { NccLayoutClass.Compact }
val LocalNccPageGutter = compositionLocalOf<Dp?> { null }
/**
 * As with the icon aliases, the JvmName stops this getter from clashing with
 * getLocalNccPageGutter.
 */
@get:JvmName("localNccPageGutterAlias") val localNccPageGutter get() = LocalNccPageGutter
val LocalNccProminentForm = compositionLocalOf { false }

@Composable
fun nccLayout(): NccLayoutClass = LocalNccLayout.current

@Composable
fun NccMeasuresLayout(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val inherited = LocalNccLayout.current
    BoxWithConstraints(modifier) {
        // Unbounded width, as inside a horizontal scroll, gives no usable maxWidth, so the
        // parent's class is kept; a bounded width of 900.dp gives Regular.
        val measured = if (constraints.hasBoundedWidth) NccLayoutClass.of(maxWidth) else inherited
        CompositionLocalProvider(LocalNccLayout provides measured, content = content)
    }
}

/**
 * Line height is 1.2 times the size, so 15f gives 18.sp.
 */
fun nccTextStyle(
    size: Float,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Color.Unspecified,
    tabular: Boolean = false,
    tracking: Float = 0f,
    mono: Boolean = false,
): TextStyle {
    // tnum selects OpenType tabular figures, which give every digit the same width so numbers line
    // up.
    val features = if (tabular) "tnum" else null
    return TextStyle(
        color = color,
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = if (mono) FontFamily.Monospace else null,
        fontFeatureSettings = features,
        letterSpacing = tracking.sp,
        lineHeight = (size * 1.2f).sp,
    )
}

/**
 * Reads LocalNccLayout, so the result follows the nearest NccMeasuresLayout above the caller.
 */
@Composable
fun nccFont(style: NccFont.Style, color: Color = Color.Unspecified): TextStyle =
    NccFont.of(style, nccLayout(), color)
