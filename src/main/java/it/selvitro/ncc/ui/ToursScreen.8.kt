package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.TourCatalogEntry
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.NccRadius

// Two private composables of the tours screen: one shows the count of departures
// still to price as a pill, the other draws the tour's thumbnail with a walking
// icon and the optional image on top of it.

@Composable
private fun PricedPill(entry: TourCatalogEntry, pricedCount: Int) {
    // A count above the number of departures also shows "tutte prezzate". For example, 5
    // departures with 3 priced shows "2 da prezzare".
    if (pricedCount < entry.departures.size) {
        NccPill("${entry.departures.size - pricedCount} da prezzare", BkChipTone.Amber)
    } else {
        NccPill("tutte prezzate", BkChipTone.Ok)
    }
}

/** Fallback icon, coperta dall'immagine del tour quando presente. */
@Composable
private fun TourThumbnail(entry: TourCatalogEntry) {
    val thumbSize = nccLayout().pick(48.dp, 52.dp, 56.dp)
    Box(
        Modifier.size(thumbSize).clip(RoundedCornerShape(NccRadius.tile)).background(BkColor.azure.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 45% of the thumbnail, so a 48.dp thumbnail gives a 21.6.dp icon.
        Icon(
            Icons.AutoMirrored.Filled.DirectionsWalk, null, modifier = Modifier.size(thumbSize * 0.45f), tint = BkColor.azure,
        )
        // A blank URL counts as no image. The image is composed after the icon, so when it loads
        // it is drawn over it and fills the clipped box.
        entry.imageUrl?.takeIf { it.isNotBlank() }?.let { url ->
            AsyncImage(
                model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
        }
    }
}
