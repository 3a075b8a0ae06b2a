package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.data.VehiclePhoto
import kotlinx.coroutines.CoroutineScope

/** The delete callback handed to each photo card. */
private class DeletePhotoAction(
    private val existing: VehicleCard?,
    private val scope: CoroutineScope,
    private val onDeletePhoto: suspend (String, String) -> Unit,
    private val deletingId: MutableState<String?>,
    private val photoError: MutableState<String?>,
    private val photos: MutableState<List<VehiclePhoto>>,
    private val coverUrl: MutableState<String?>,
) : (VehiclePhoto) -> Unit {
    /**
     * The photos and coverUrl states are the same ones the uploader writes to, so deletes and
     * uploads update one shared list. Several arguments share a type, so their order must match
     * deletePhoto's parameters.
     */
    override fun invoke(photo: VehiclePhoto) =
        deletePhoto(existing, scope, onDeletePhoto, deletingId, photoError, photos, coverUrl, photo)
}
