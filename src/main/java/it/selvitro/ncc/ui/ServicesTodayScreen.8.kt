package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

/** Etichetta sopra la hero che introduce la prossima corsa. */
@Composable
private fun HeroKicker(layout: NccLayoutClass) {
    NccText(
        "PROSSIMA CORSA",
        maxLines = 1,
        style = nccTextStyle(
            NccFont.size(NccFont.Style.CardLabel, layout),
            FontWeight.SemiBold,
            BkColor.azure,
            letterSpacing = 0.6f,
        ),
    )
}

/** Pillola azzurra con il countdown verso la prossima corsa. */
@Composable
private fun CountdownPill(text: String, layout: NccLayoutClass) {
    // One value sets both the clock icon size, read as dp, and the text size, so the icon scales
    // with the countdown digits.
    val size = NccFont.size(NccFont.Style.Pill, layout)
    Row(
        Modifier
            .background(BkColor.azure, CircleShape)
            .padding(horizontal = layout.pick(8.dp, 9.dp, 10.dp), vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the countdown text beside it already carries the
        // meaning.
        Icon(NccIcons.clock, null, Modifier.size(size.dp), tint = Color.White)
        NccText(text, maxLines = 1, style = nccTextStyle(size, FontWeight.Bold, Color.White))
    }
}

/** Riga icona + testo della hero: il testo si tronca con "…" oltre maxLines. */
@Composable
private fun HeroIconLine(icon: ImageVector, text: String, size: Float, maxLines: Int) {
    // Top alignment keeps the icon beside the first line when the text wraps onto several lines.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // The icon is drawn 2.dp larger than the text size and nudged 1.dp down. For size 14 the
        // icon is 16.dp.
        Icon(
            icon, null, tint = BkColor.muted,
            modifier = Modifier.padding(top = 1.dp).size(size.dp + 2.dp),
        )
        NccText(
            text,
            maxLines = maxLines, overflow = TextOverflow.Ellipsis,
            style = nccTextStyle(size, color = BkColor.muted),
        )
    }
}
