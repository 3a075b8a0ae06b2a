package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

/**
 * Values are in dp and are converted with .dp where the tile is sized.
 */
private val THUMB_W = 104f
private val THUMB_H = 126f

/** Add-photo / loading tile with a dashed azure border. */
@Composable
private fun AddPhotoTile(
    loading: Boolean,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // This 10.dp radius must match the CornerRadius drawn in drawBehind, or the dashed border
    // won't follow the clipped edge.
    val shape = RoundedCornerShape(10.dp)
    val azure = BkColor.azure
    val stroke = azure.copy(alpha = 0.5f)
    Box(
        modifier =
            Modifier
                .size(THUMB_W.dp, THUMB_H.dp)
                .clip(shape)
                .background(azure.copy(alpha = 0.06f), shape)
                .drawBehind {
                    val sw = 1.dp.toPx()
                    // The stroke is centered on its path, so the rect is inset by half the stroke
                    // width on every side. Otherwise the outer half would be cut off by the clip.
                    // For example, with sw = 3px, topLeft is (1.5, 1.5) and the size shrinks by
                    // 3px.
                    drawRoundRect(
                        color = stroke,
                        topLeft = Offset(sw / 2, sw / 2),
                        size = Size(size.width - sw, size.height - sw),
                        cornerRadius = CornerRadius(10.dp.toPx()),
                        style = Stroke(width = sw, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))),
                    )
                }.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // Loading only swaps the content. Taps are still governed by enabled alone.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = azure, strokeWidth = 2.dp)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The "Aggiungi" label below carries the meaning, so the icon has no description.
                Icon(imageVector = NccIcons.plus, contentDescription = null, modifier = Modifier.size(17.dp), tint = azure)
                NccText("Aggiungi", style = nccTextStyle(11f, FontWeight.Bold, azure))
            }
        }
    }
}
