package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccIcons

/**
 * PhotoThumb and EmptyThumb share this size so empty and filled slots line up in a row.
 */
private val THUMB_W = 110.dp
private val THUMB_H = 82.dp

@Composable
private fun PhotoThumb(
    url: String,
    deleting: Boolean,
    enabled: Boolean,
    onDelete: (() -> Unit)?,
) {
    val shape = RoundedCornerShape(10.dp)
    // The end padding leaves room for the badge, which is shifted 8dp right of the image edge, so
    // it stays inside this Box's width; its top still sits 8dp above the Box.
    Box(modifier = Modifier.padding(end = 8.dp), contentAlignment = Alignment.TopStart) {
        // Clipping keeps the cropped image within the rounded corners.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier
                .size(THUMB_W, THUMB_H)
                .clip(shape)
                .background(BkColor.card2, shape)
                .border(1.dp, BkColor.line, shape),
            contentScale = ContentScale.Crop,
        )
        // The badge is shown only when a delete callback is given; enabled just toggles clicking.
        if (onDelete != null) {
            // Delete badge overlapping the top-right corner of the thumbnail
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 8.dp, y = (-8).dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(BkColor.danger, CircleShape)
                    .clickable(
                        enabled = enabled,
                        onClickLabel = "Elimina foto",
                        role = Role.Button,
                        onClick = onDelete,
                    )
                    .testTag("vehicle-photo-delete"),
                contentAlignment = Alignment.Center,
            ) {
                // While deleting, a spinner replaces the icon, but clicks still depend only on
                // enabled, so callers must disable the badge themselves to stop repeated deletes.
                if (deleting) CircularProgressIndicator(
                    modifier = Modifier.size(12.dp), strokeWidth = 1.5.dp, color = Color.White,
                )
                else Icon(
                    NccIcons.xmark, contentDescription = "Elimina foto",
                    modifier = Modifier.size(12.dp), tint = Color.White,
                )
            }
        }
    }
}

@Composable
private fun EmptyThumb() {
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .padding(end = 8.dp)
            .size(THUMB_W, THUMB_H)
            .background(BkColor.card2, shape)
            .border(1.dp, BkColor.line, shape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(NccIcons.carSide, contentDescription = null, modifier = Modifier.size(22.dp), tint = BkColor.faint)
    }
}
