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
private fun ReviewsSummaryCard(summary: ReviewsSummary) {
    // Score on the left, rating distribution on the right.
    val nlc = nccLayout()
    val uriHandler = LocalUriHandler.current
    NccCard(padding = NccDims.cardPadding(nlc)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(nlc.pick(16.dp, 24.dp, 28.dp)),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                NccText(
                    reviewsAvgLabel(summary.rating),
                    style = nccTextStyle(
                        size = nlc.pick(44f, 52f, 56f),
                        weight = FontWeight.Bold,
                        color = BkColor.ink,
                        serif = true,
                    ),
                )
                // Five stars are always drawn. Each one's icon depends only on its index and the
                // rating.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    (0 until 5).forEach { index ->
                        Icon(
                            imageVector = summaryStarIcon(index, summary.rating),
                            contentDescription = null,
                            modifier = Modifier.size(nlc.pick(16.dp, 18.dp, 19.dp)),
                            tint = BkColor.amber,
                        )
                    }
                }
                NccText(
                    reviewsTotalLabel(summary.total),
                    modifier = Modifier.padding(top = 4.dp),
                    style = nccTextStyle(
                        size = NccFont.size(Body, nlc),
                        weight = FontWeight.SemiBold,
                        color = BkColor.ink,
                    ),
                )
                NccText(reviewsPublicLabel(summary.publicCount), style = nccFont(Caption, BkColor.muted))
                // Clickable link to the public page, shown only when a
                // non-blank URL is known.
                summary.siteUrl
                    ?.takeIf { it.isNotBlank() }
                    ?.let { url ->
                        val openPage: () -> Unit = remember(uriHandler, url) {
                            { runCatching { uriHandler.openUri(url) } }
                        }
                        // openPage wraps openUri in runCatching, so a link that no app can open
                        // fails silently instead of crashing. The click handler is remembered per
                        // handler and URL.
                        Row(
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .clickable(role = Role.Button, onClick = openPage),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            NccText(
                                "Vedi la tua pagina pubblica",
                                style = nccTextStyle(
                                    size = NccFont.size(Meta, nlc),
                                    weight = FontWeight.SemiBold,
                                    color = BkColor.azure,
                                ),
                            )
                            // The icon is one dp smaller than the Meta font size read as dp, so a
                            // size of 13 gives 12dp. It has no description because the text beside
                            // it labels the link.
                            Icon(
                                imageVector = Icons.AutoMirrored.Outlined.OpenInNew,
                                contentDescription = null,
                                modifier = Modifier.size(NccFont.size(Meta, nlc).dp - 1.dp),
                                tint = BkColor.azure,
                            )
                        }
                    }
            }
            // The distribution takes whatever width the score column leaves. The top padding
            // lowers the bars toward the large score figure.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(nlc.pick(8.dp, 10.dp, 11.dp)),
                horizontalAlignment = Alignment.Start,
            ) {
                // The first dist entry is the five-star row and the fifth is the one-star row, so
                // rows run from 5 down to 1.
                summary.dist.forEachIndexed { index, count ->
                    DistributionRow(5 - index, count, summary.total, nlc)
                }
            }
        }
    }
}
@Composable
private fun DistributionRow(starValue: Int, count: Int, total: Int, nlc: NccLayoutClass) {
    // An empty total yields a zero fill rather than dividing by zero. The clamp keeps a count
    // above total from overflowing the bar. For example, a count of 3 out of 12 fills a quarter of
    // the track.
    val fraction = if (total <= 0) 0f else (count.toFloat() / total.toFloat()).coerceIn(0f, 1f)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The fixed width keeps the star digits in one column across all five rows.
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
        // Clipping comes before both backgrounds so the track and its fill share the rounded ends.
        // A 99dp radius exceeds every bar height, which gives pill-shaped ends.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(nlc.pick(7.dp, 9.dp, 10.dp))
                .clip(RoundedCornerShape(99.dp))
                .background(BkColor.hairline),
        ) {
            // With a zero fraction, no amber segment is drawn and only the hairline track shows.
            if (fraction > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction)
                        .fillMaxHeight()
                        .background(BkColor.amber),
                )
            }
        }
        // The fixed, end-aligned count column lets every bar start and end at the same x, so the
        // bar lengths are comparable.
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
