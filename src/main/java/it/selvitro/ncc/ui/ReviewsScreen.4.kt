/*
 * Draws one row of a star-rating breakdown: the star value, a star glyph, a bar whose amber fill
 * shows the count as a share of the total, and the raw count. Text sizes, bar height and count
 * width all come from the layout class passed in.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.ReviewsSummary
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccFont.Style.Body
import it.selvitro.ncc.design.NccFont.Style.Caption
import it.selvitro.ncc.design.NccFont.Style.Meta
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

@Composable
private fun DistributionRow(starValue: Int, count: Int, total: Int, nlc: NccLayoutClass) {
    // With count 3 and total 12 the fill is 0.25. A total of zero or less gives 0 instead of
    // dividing by zero, and the clamp keeps a count above the total, or a negative count, within 0
    // to 1.
    val fraction = if (total <= 0) 0f else (count.toFloat() / total.toFloat()).coerceIn(0f, 1f)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A fixed 16dp width makes every bar start at the same x in each row.
        NccText(
            text = "$starValue",
            modifier = Modifier.width(16.dp),
            style = nccTextStyle(
                size = NccFont.size(Body, nlc),
                weight = FontWeight.SemiBold,
                color = BkColor.muted,
            ),
        )
        NccText(
            text = "★",
            style = nccTextStyle(size = NccFont.size(Body, nlc), weight = FontWeight.Bold, color = BkColor.amber),
        )
        // weight(1f) gives the track all the width the labels leave. The 99dp radius rounds its
        // ends fully at any picked height, and clip trims the inner fill to the same shape.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(nlc.pick(7.dp, 9.dp, 10.dp))
                .clip(RoundedCornerShape(99.dp))
                .background(BkColor.hairline),
        ) {
            // At zero fraction no fill is composed, so only the hairline track shows.
            if (fraction > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction)
                        .fillMaxHeight()
                        .background(BkColor.amber),
                )
            }
        }
        // A fixed-width slot aligned to the end lines up counts of different digit lengths along
        // the trailing edge.
        NccText(
            text = count.toString(),
            modifier = Modifier.width(nlc.pick(22.dp, 26.dp, 28.dp)),
            style = nccTextStyle(
                size = NccFont.size(Body, nlc),
                weight = FontWeight.Medium,
                color = BkColor.muted,
            ),
            textAlign = TextAlign.End,
        )
    }
}
