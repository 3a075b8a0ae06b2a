package it.selvitro.ncc.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.StatsReviews
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccCardLabel
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccSize
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle
import java.util.Locale

@Composable
private fun ReviewsCard(reviews: StatsReviews, onOpen: () -> Unit) {
    // The pick calls below take three sizes, one per layout class of nlc, so spacing and icon size
    // grow with the screen.
    val nlc = nccLayout()
    // La card intera è tappabile come un bottone.
    NccCard(
        modifier = Modifier.clickable(role = Role.Button, onClick = onOpen).testTag("dashboard-reviews-card"),
        contentPadding = NccDims.cardPadding(nlc),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NccCardLabel("Recensioni")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives this column all the width the pill leaves over, so the pill
                // keeps its natural width and sits at the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Stelle riempite in proporzione al voto medio + numero grande.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(nlc.pick(3.dp, 5.dp, 6.dp)),
                    ) {
                        // Always draws exactly five icons, one per star index 0 to 4; starKind
                        // decides from the index and the rating how full each one looks.
                        for (i in 0 until 5) {
                            Icon(
                                starIcon(starKind(i, reviews.rating)),
                                null,
                                modifier = Modifier.size(nlc.pick(22.dp, 24.dp, 26.dp)),
                                tint = BkColor.amber,
                            )
                        }
                        // Locale.ITALY makes the decimal separator a comma, so a rating of 4.25
                        // shows as "4,3" rather than "4.3"; softWrap off and maxLines 1 keep the
                        // number on one line.
                        NccText(
                            "%.1f".format(Locale.ITALY, reviews.rating),
                            style = nccFont(NccFont.Style.AmountL, BkColor.ink),
                            modifier = Modifier.padding(start = 6.dp),
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                    NccText(reviewCountLabel(reviews.count), style = nccFont(NccFont.Style.Caption, BkColor.muted))
                }
                // widthIn only sets a minimum, so at least 8 dp always separates the rating column
                // from the pill even when the left column is wide.
                Spacer(Modifier.widthIn(min = 8.dp))
                // Bottone visivo (la card è già cliccabile): pillola outlined con bordo azure a 0.7.
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .height(NccSize.smallButton(nlc))
                        .border(1.dp, BkColor.azure.copy(alpha = 0.7f), androidx.compose.foundation.shape.CircleShape)
                        .padding(horizontal = nlc.pick(16.dp, 20.dp, 24.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    NccText(
                        "Vedi tutte",
                        style = nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc), FontWeight.SemiBold, BkColor.azure),
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
