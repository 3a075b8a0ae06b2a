package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkKeyMark
import it.selvitro.ncc.design.NccRadius
import it.selvitro.ncc.design.nccLayout

// Cover image of the next-ride hero; shows the key mark when there is no image
// or once it has failed to load.
@Composable
private fun HeroCover(url: String?, modifier: Modifier) {
    val nl = nccLayout()
    val shape = RoundedCornerShape(NccRadius.tile)
    // Keyed on url, so a new url clears an earlier failure and its image is tried again; without
    // the key, one failed load would hide every later cover.
    var failed by remember(url) { mutableStateOf(false) }
    // Clipping before the background makes the cropped image follow the same rounded tile shape as
    // the tint.
    Box(
        modifier
            .clip(shape)
            .background(BkColor.azure.copy(alpha = 0.08f), shape),
        contentAlignment = Alignment.Center,
    ) {
        // onError only sets the flag; the next recomposition swaps the image for the key mark.
        if (url != null && !failed) {
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                onError = { failed = true },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            BkKeyMark(
                size = nl.pick(56.dp, 64.dp, 72.dp),
                labelSize = nl.pick(26.dp, 30.dp, 34.dp),
                color = BkColor.azure,
            )
        }
    }
}
