package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccRadius

@Composable
private fun GestionaleTiles(items: List<GestionaleItem>, columns: Int, interactive: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Columns must be positive or chunked throws. Five items in two columns give rows of two,
        // two and one, and the last row then gets one spacer.
        items.chunked(columns).forEach { rowItems ->
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { item ->
                    val shape = RoundedCornerShape(NccRadius.card)
                    // The row is measured at its intrinsic minimum height, so fillMaxHeight
                    // stretches every tile to the tallest one in that row. Clipping comes before
                    // the background so content stays inside the rounded card.
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(shape)
                            .background(BkColor.card, shape)
                            .border(1.dp, BkColor.line, shape),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // With interactive false, no click handler is passed on.
                        NccListRow(
                            leading = NccLeading.Tile(icon = item.icon, color = BkColor.azure),
                            title = item.title,
                            modifier = Modifier.fillMaxHeight(),
                            subtitle = item.subtitle,
                            chevron = true,
                            onClick = if (interactive) item.onClick else null,
                        )
                    }
                }
                // Pad an incomplete last row so tiles keep the same width
                repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
