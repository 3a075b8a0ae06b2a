package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.ProfileData
import it.selvitro.ncc.design.NccAvatar
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout

@Composable
private fun SectionSpacer() = Spacer(Modifier.height(6.dp))

@Composable
private fun ProfileHeaderCard(data: ProfileData) {
    // One layout value drives card padding, avatar size and title font, keeping them consistent.
    val nlc = nccLayout()
    NccCard(padding = NccDims.cardPadding(nlc)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Avatar initials and title both pass businessName through the same nonEmptyOrDash
            // call, so they always show the same fallback.
            NccAvatar(
                initials = nonEmptyOrDash(data.businessName),
                size = nlc.pick(56.dp, 64.dp, 72.dp),
            )
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                NccText(
                    text = nonEmptyOrDash(data.businessName),
                    font = NccFont.of(NccFont.Style.CardTitle, nlc, BkColor.ink),
                )
                // Fixed label; nccFont gets no layout value here, unlike the title above.
                NccText("Titolare NCC", font = nccFont(NccFont.Style.Meta, BkColor.muted))
            }
        }
    }
}
