package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.VehiclePhoto
import it.selvitro.ncc.design.NccRadius
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

/**
 * Shows the cover, exterior and interior groups. Photos whose kind is none of "cover", "exterior"
 * or "interior" are not shown, and the kind passed to onPick matches the value each group filters
 * on.
 */
@Composable
private fun VehiclePhotoSection(
  photos: List<VehiclePhoto>,
  coverUrl: String?,
  busyKind: String?,
  deletingId: String?,
  photoError: String?,
  onPick: (kind: String) -> Unit,
  onDelete: (VehiclePhoto) -> Unit,
) {
  // Actions are only enabled while no upload or delete is running.
  val idle = busyKind == null && deletingId == null
  Column(
    modifier = Modifier.padding(top = 4.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    NccSectionTitle(title = "Foto")

    // ── Copertina ───────────────────────────────────────────────────────
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      // Only the first photo with kind "cover" is used; any further cover entries are ignored
      // here.
      val cover = photos.firstOrNull { it.kind == "cover" }
      PhotoGroupTitle("Copertina")
      Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        when {
          cover != null ->
            PhotoThumb(
              url = cover.url,
              deleting = cover.id == deletingId,
              enabled = idle,
              onDelete = { onDelete(cover) },
            )
          // Without a VehiclePhoto there is nothing to pass to onDelete, so the coverUrl fallback
          // is shown disabled and cannot be deleted.
          coverUrl != null -> PhotoThumb(url = coverUrl, deleting = false, enabled = false, onDelete = null)
          else -> EmptyThumb()
        }
        // clip comes before clickable so the ripple stays inside the rounded shape, and padding
        // comes after it so the whole pill is tappable.
        val coverShape = RoundedCornerShape(NccRadius.tile - 2.dp)
        Row(
          modifier =
            Modifier
              .height(38.dp)
              .clip(coverShape)
              .background(Color.White, coverShape)
              .border(1.dp, BkColor.azure.copy(alpha = 0.7f), coverShape)
              .clickable(enabled = idle, role = Role.Button) { onPick("cover") }
              .testTag("vehicle-photo-add-cover")
              .padding(horizontal = 14.dp),
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The spinner appears only for a cover upload. During other uploads the icon stays, but
          // the button is disabled through idle.
          if (busyKind == "cover") {
            CircularProgressIndicator(
              modifier = Modifier.size(16.dp),
              color = BkColor.azure,
              strokeWidth = 2.dp,
            )
          } else {
            Icon(
              imageVector = Icons.Outlined.PhotoCamera,
              contentDescription = null,
              modifier = Modifier.size(18.dp),
              tint = BkColor.azure,
            )
          }
          // Either a cover photo or a coverUrl fallback counts as an existing cover.
          NccText(
            if (cover == null && coverUrl == null) "Carica foto" else "Cambia foto",
            style = nccTextStyle(size = 14f, weight = FontWeight.SemiBold, color = BkColor.azure),
          )
        }
      }
    }

    // ── Esterni ─────────────────────────────────────────────────────────
    PhotoGallery(
      title = "Esterni",
      kind = "exterior",
      photos = photos.filter { it.kind == "exterior" },
      busyKind = busyKind,
      deletingId = deletingId,
      idle = idle,
      onPick = onPick,
      onDelete = onDelete,
    )

    // ── Interni ─────────────────────────────────────────────────────────
    PhotoGallery(
      title = "Interni",
      kind = "interior",
      photos = photos.filter { it.kind == "interior" },
      busyKind = busyKind,
      deletingId = deletingId,
      idle = idle,
      onPick = onPick,
      onDelete = onDelete,
    )

    // One shared error line sits below all groups rather than under the group that failed.
    if (photoError != null) {
      NccText(photoError, style = nccTextStyle(size = 12.5f, weight = FontWeight.SemiBold, color = BkColor.danger))
    }
  }
}
