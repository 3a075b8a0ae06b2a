package it.selvitro.ncc.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.VehiclePhoto
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

@Composable
private fun PhotoGroupTitle(text: String) {
    NccText(
        text = text,
        style = nccTextStyle(sizeSp = 15f, weight = FontWeight.SemiBold, color = BkColor.ink)
    )
}

// Titled, horizontally scrollable row of vehicle photos, followed by a tile to add a new one.
@Composable
private fun PhotoGallery(
    label: String,
    kind: String,
    photos: List<VehiclePhoto>,
    busyKind: String?,
    deletingId: String?,
    idle: Boolean,
    onPick: (String) -> Unit,
    onDelete: (VehiclePhoto) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PhotoGroupTitle(label)
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(end = 8.dp, top = 8.dp)
        ) {
            // Only the thumbnail whose id equals deletingId gets the true flag. A null deletingId
            // flags none, and duplicate ids would flag every match.
            photos.forEach { photo ->
                PhotoThumb(photo.url, deletingId == photo.id, idle) {
                    onDelete(photo)
                }
            }
            // This tile is flagged only while busyKind equals this gallery's kind, and a null
            // busyKind flags none. Putting kind in the tag keeps each gallery's add tile distinct.
            AddPhotoTile(busyKind == kind, idle, tag = "vehicle-photo-add-$kind") { onPick(kind) }
        }
    }
}
