package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.StarHalf
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

// Opens the link, ignoring any failure (e.g. no app able to handle it).
private fun openUriSafely(handler: UriHandler, url: String) {
    runCatching { handler.openUri(url) }
}

private val reviewsBold: FontWeight = FontWeight.SemiBold

@Composable
private fun DistributionRow(star: Int, count: Int, total: Int, layout: NccLayoutClass) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The fixed widths here and on the count keep every row's bar starting and ending at the
        // same x, so bars line up across rows.
        Row(modifier = Modifier.width(30.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
            NccText(
                star.toString(),
                font = nccTextStyle(NccFont.size(NccFont.Style.Meta, layout), reviewsBold, BkColor.ink, true),
            )
            // One unit smaller than the caption size so the star sits visually level with the
            // digit.
            Icon(Icons.Filled.Star, null, Modifier.size((NccFont.size(NccFont.Style.Caption, layout) - 1).dp), tint = BkColor.amber)
        }
        Box(
            modifier = Modifier.weight(1f).height(6.dp).background(BkColor.line.copy(alpha = BkColor.line.alpha * 0.6f), CircleShape),
        ) {
            Box(
                modifier = Modifier.fillMaxHeight().fillMaxWidth(reviewsDistFraction(count, total)).background(BkColor.amber, CircleShape),
            )
        }
        NccText(
            count.toString(),
            modifier = Modifier.width(28.dp),
            align = TextAlign.End,
            font = nccTextStyle(NccFont.size(NccFont.Style.Caption, layout), reviewsBold, BkColor.muted, true),
        )
    }
}

/**
 * Maps a 0-based star slot to an icon by rounding to the nearest half star: the slot is full from
 * index + 0.75, half from index + 0.25. For rating 3.3, slots 0 to 2 are full, slot 3 is half (3.3
 * ≥ 3.25) and slot 4 is empty.
 */
private fun summaryStarIcon(index: Int, rating: Double): ImageVector {
    val full = index + 1.0
    return when {
        rating >= full - 0.25 -> Icons.Filled.Star
        rating >= full - 0.75 -> Icons.AutoMirrored.Filled.StarHalf
        else -> Icons.Filled.StarBorder
    }
}
