package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.ReviewCard
import it.selvitro.ncc.data.ReviewsSummary
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout

// Lays out the reviews in one column, or in two beside each other on regular and wider
// layouts, with the summary card first and the truncation note last.
@Composable
private fun ReviewsBody(
    reviews: List<ReviewCard>,
    summary: ReviewsSummary?,
    onSubmit: suspend (ReviewCard, String) -> String,
) {
    val layout = nccLayout()

    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (layout.isRegularOrWider()) {
            // Two columns side by side; the summary card leads the left one.
            Row(
                horizontalArrangement = Arrangement.spacedBy(layout.pick(16.dp, 20.dp, 24.dp)),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights give each column half the row width, less the gap.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A null summary or a total of zero leaves out the summary card. The
                    // single-column branch uses the same check.
                    if (summary != null && summary.total > 0) ReviewsSummaryCard(summary)
                    // key(card.id) ties each row's composition state to its card, so a row keeps
                    // its own state when cards are added, removed or reordered.
                    reviewsColumn(reviews, left = true).forEach { card ->
                        key(card.id) { ReviewRow(card, { onSubmit(card, it) }) }
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    reviewsColumn(reviews, left = false).forEach { card ->
                        key(card.id) { ReviewRow(card, { onSubmit(card, it) }) }
                    }
                }
            }
        } else {
            if (summary != null && summary.total > 0) ReviewsSummaryCard(summary)
            // Each row's lambda captures its own card, so onSubmit receives that card together
            // with the row's string.
            reviews.forEach { card ->
                key(card.id) { ReviewRow(card, { onSubmit(card, it) }) }
            }
        }

        // The note needs the summary's total, so without a summary nothing is shown here. It
        // appears only when reviewsTruncationNote returns text for that total and the number of
        // cards shown.
        summary?.let { s ->
            reviewsTruncationNote(s.total, reviews.size)?.let { note ->
                NccText(
                    text = note,
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    textAlign = TextAlign.Center,
                    style = nccFont(NccFont.Style.Caption, BkColor.faint).copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}
