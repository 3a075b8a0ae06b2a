package it.selvitro.ncc.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState
import androidx.activity.result.contract.ActivityResultContracts

/** Callback that opens the photo picker for the given photo kind. */
internal class PickPhotoAction(
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val pendingKind: MutableState<String?>,
) : (String) -> Unit {
    /**
     * One action serves every photo kind: the launcher is fixed, and the kind comes with each
     * call, so a single instance can sit behind several buttons.
     */
    override fun invoke(kind: String) = pickPhoto(picker, pendingKind, kind)
}

/** Ricorda il tipo di foto richiesto e apre la scelta dell'immagine. */
private fun pickPhoto(
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pendingKind: MutableState<String?>,
    kind: String,
) {
    pendingKind.value = kind
    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}
