package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.StarHalf
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.outlined.Reviews
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.ReviewsSummary
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

// Profile header: logo preview beside the business name and bio.
@Composable private fun PublicProfileHeader(
    nlc: NccLayoutClass,
    logoState: MutableState<String> ,
    nameState: MutableState<String> ,
    bioState: MutableState<String> ,
    nccCard: ColumnScope,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Logo size follows the layout class: 80, 88 or 96 dp for compact, regular and expanded.
        PreviewLogo(
            b64 = logoState.value ,
            size = nlc.pick(compact = 80.dp, regular = 88.dp, expanded = 96.dp),
        )
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty name shows a placeholder only on screen; the state itself stays empty.
            val name = nameState.value.ifEmpty { "La tua attività" }
            NccText(
                name,
                style = nccTextStyle(
                    size = NccFont.size(NccFont.Style.CardTitle, nlc) + 1f,
                    weight = FontWeight.Bold,
                    color = BkColor.ink,
                ),
            )
            val bio = bioState.value
            // The bio is cut to four lines with an ellipsis so a long text cannot push the row
            // height.
            NccText(
                bio.ifEmpty { "La bio comparirà qui." },
                style = nccTextStyle(
                    size = NccFont.size(NccFont.Style.Meta, nlc) + 1f,
                    color = BkColor.muted,
                ),
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable private fun ReviewsRow(onClick: () -> Unit , summaryState: MutableState<ReviewsSummary> ) {
    // Reading the state here makes the whole row recompose when the summary changes, so the stars
    // and subtitle stay in step.
    val summary = summaryState.value
    NccListRow(
        leading = NccLeading.BareIcon(Icons.Outlined.Reviews, BkColor.amber),
        title = "Recensioni e risposte",
        modifier = Modifier.testTag("profile-reviews-row"),
        subtitle = reviewsSummaryLabel(summary),
        showChevron = true,
        onClick = onClick,
        trailing =
            // Star mini-row, shown only when there are reviews.
            // Tre stati distinti: intera riempita, mezza come metà-vuota,
            // vuota come bordo.
            if (summary == null || summary.total <= 0) {
                // No trailing slot when there is no summary or no reviews, so the row shows only
                // the subtitle and chevron.
                null
            } else {
                @Composable {
                    Row(
                        Modifier.padding(top = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Always five icons; starKind picks the fill of each one from its index 0
                        // to 4 and the rating.
                        repeat(5) { i ->
                            val s = starKind(i, summary.rating)
                            Icon(
                                imageVector =
                                    when (s) {
                                        StarKind.Full -> Icons.Filled.Star
                                        StarKind.Half -> Icons.AutoMirrored.Filled.StarHalf
                                        StarKind.Empty -> Icons.Filled.StarBorder
                                    },
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = BkColor.amber,
                            )
                        }
                    }
                }
            },
    )
}

/// Logo / foto pubblica upload field.
@Composable private fun PublicProfileLogoField(api: NccApi , logoState: MutableState<String> ) {
    // The change callback is remembered once so it keeps its identity across recompositions; the
    // upload lambda is keyed on api, so a new api instance gets a fresh lambda.
    NccPhotoField(
        label = "Logo / foto pubblica",
        value = logoState.value,
        onValueChange = remember { { v: String -> logoState.value = v } },
        onUpload = remember<suspend (PickedImage) -> String?>(api) { { image -> api.uploadImage(image) } },
        style = NccPhotoFieldStyle.Row,
        testTag = "profile-logo",
    )
}
