package it.selvitro.ncc.ui

import androidx.compose.ui.graphics.ImageBitmap

/** A picked JPEG: its base64 encoding plus a decoded preview. */
data class PickedJpeg(
    val base64: String,
    val preview: ImageBitmap,
)
