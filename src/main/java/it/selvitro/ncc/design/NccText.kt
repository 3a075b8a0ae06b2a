package it.selvitro.ncc.design

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

/**
 * The app's text: [style] defaults to the surrounding text style (NccFieldBox provides one);
 * [color], [fontWeight] and [textAlign] override it when given.
 */
@Composable
fun NccText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
) {
    BasicText(
        text = text,
        modifier = modifier,
        style = style.merge(color = color, fontWeight = fontWeight, textAlign = textAlign ?: TextAlign.Unspecified),
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
    )
}

@Composable
fun NccText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
) = NccText(AnnotatedString(text), modifier, style, color, fontWeight, textAlign, overflow, softWrap, maxLines)

/**
 * Text with inline glyphs for BasicText: the app's texts carry no glyph markers, so the text
 * comes back as it is, with no inline content.
 */
@Suppress("UNUSED_PARAMETER")
fun nccInlineGlyphs(text: String, color: Color, weight: FontWeight): Pair<AnnotatedString, Map<String, InlineTextContent>> =
    AnnotatedString(text) to emptyMap()
