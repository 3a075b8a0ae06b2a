/*
 * Draws one row of a vertical timeline: a fixed-width time label, a narrow gutter holding a line
 * segment above a round accent node and another below it, then the caller's content. Every size is
 * chosen through LocalNccLayout's pick from three alternatives. Stacked rows join their segments
 * into one continuous line, so callers set isFirst on the top row and isLast on the bottom row to
 * hide the outer ends. An empty preview is also declared.
 */
package it.selvitro.core.design.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.tooling.preview.Preview
import it.selvitro.core.design.BkColor

/**
 * Riga con segmento verticale a sinistra: l'orario, un nodo rotondo su linea continua, poi il
 * contenuto.
 */
@Composable
fun NccTimelineRow(
    time: String,
    accent: Color,
    isFirst: Boolean = true,
    isLast: Boolean = false,
    gap: Dp = 0.dp,
    content: @Composable () -> Unit,
) {
    val nlc = LocalNccLayout.current
    // The upper segment is margin tall, so the node always starts margin below the row's top.
    val margin: Dp = nlc.pick(20.dp, 22.dp, 24.dp)
    val gutter: Dp = nlc.pick(10.dp, 11.dp, 12.dp)
    val tsize: Float = nlc.pick(15f, 16f, 17f)
    Row(
        Modifier
            .fillMaxWidth()
            // la linea verticale tra i nodi deve riempire l'altezza del contenuto
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(nlc.pick(8.dp, 12.dp, 14.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        // The top padding aligns the label with the node centre at margin + gutter/2. For the
        // first choice, that is 20 + 10/2 − 10 = 15dp of padding against a centre at 25dp.
        Text(
            time,
            // cifre a larghezza fissa così l'orario non salta
            style = TextStyle(
                color = BkColor.ink,
                fontSize = tsize.sp,
                fontWeight = FontWeight.SemiBold,
                fontFeatureSettings = "tnum"
            ),
            softWrap = false,
            maxLines = 1,
            modifier = Modifier
                .width(nlc.pick(44.dp, 50.dp, 56.dp))
                .padding(top = margin + gutter / 2 - nlc.pick(10.dp, 11.dp, 12.dp)),
        )
        // fillMaxHeight takes the row's intrinsic height, which is set by its tallest child,
        // usually the content.
        Column(
            Modifier
                .width(gutter)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .width(1.5.dp)
                    .height(margin)
                    .background(if (isFirst) Color.Transparent else BkColor.line2)
            )
            Box(
                Modifier
                    .size(gutter)
                    .clip(CircleShape)
                    .background(accent)
            )
            // Weight lets this segment fill whatever height is left under the node, so it reaches
            // the row's bottom edge and meets the next row's upper segment.
            Box(
                Modifier
                    .width(1.5.dp)
                    .weight(1f)
                    .background(if (isLast) Color.Transparent else BkColor.line2)
            )
        }
        // The bottom padding of gap spaces rows apart while the gutter line stays unbroken,
        // because the padded height is part of the row.
        Box(Modifier
            .weight(1f)
            .padding(bottom = gap)) {
            content()
        }
    }
}

/** Preview of the v2 components. */
@Preview
annotation class NccPreview

/**
 * The body is empty, so only the theme renders.
 */
@NccPreview
@Composable
private fun NccTimelinePreview() = NccTheme {
}
