/*
 * Shows an image field: a thumbnail of the current URL or a placeholder icon, a label with any
 * upload error, and a button that opens the system photo picker. A picked image is read through
 * readPickedJpeg, its base64 is passed to onUpload, and the URL that comes back is handed to
 * onValueChange. The field keeps only busy and error state; the value itself belongs to the
 * caller.
 */
package it.selvitro.ncc.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import kotlinx.coroutines.launch

/**
 * Foto o logo: anteprima di [value] e un bottone che apre la scelta dell'immagine; l'immagine
 * scelta va a [onUpload] in base64 e l'URL restituito a [onValueChange].
 */
@Composable
fun NccPhotoField(
    label: String,
    value: String?,
    onValueChange: (String) -> Unit,
    onUpload: suspend (String) -> String?,
    modifier: Modifier = Modifier,
    style: NccPhotoFieldStyle = NccPhotoFieldStyle.Field,
    testTag: String? = null,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // busy disables the button and changes its text while an upload runs, which stops a second
    // pick during the upload.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            busy = true
            error = null
            runCatching { onUpload(readPickedJpeg(context, uri).base64) }
                .onSuccess { url -> url?.let(onValueChange) }
                .onFailure { error = it.message ?: "Upload non riuscito." }
            // Cleared after success and failure alike, so the button comes back in both cases.
            busy = false
        }
    }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Row style uses a 44dp thumbnail and Field style uses 64dp, for both the image and the
        // placeholder icon.
        val side = if (style == NccPhotoFieldStyle.Row) 44.dp else 64.dp
        if (value != null) {
            AsyncImage(value, contentDescription = label, modifier = Modifier.size(side).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
        } else {
            Icon(NccIcons.carSide, contentDescription = null, modifier = Modifier.size(side), tint = BkColor.faint)
        }
        Column(Modifier.weight(1f)) {
            NccText(label, style = nccFont(NccFont.Style.Meta, BkColor.ink))
            error?.let { NccText(it, style = nccFont(NccFont.Style.Caption, BkColor.danger)) }
        }
        TextButton(
            onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            enabled = !busy,
            modifier = if (testTag != null) Modifier.testTag(testTag) else Modifier,
        ) { NccText(if (busy) "Caricamento…" else if (value == null) "Carica" else "Cambia") }
    }
}
