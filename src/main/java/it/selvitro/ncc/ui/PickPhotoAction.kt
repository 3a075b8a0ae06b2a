package it.selvitro.ncc.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState

/** Callback that opens the photo picker for the given photo kind. */
private class PickPhotoAction(
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val pendingKind: MutableState<String?>,
) : (String) -> Unit {
    /**
     * One action serves every photo kind: the launcher is fixed, and the kind comes with each
     * call, so a single instance can sit behind several buttons.
     */
    override fun invoke(kind: String) = pickPhoto(picker, pendingKind, kind)
}
