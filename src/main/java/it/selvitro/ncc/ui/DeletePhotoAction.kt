/*
 * Deletes a photo from the saved vehicle in the background and mirrors the outcome in shared
 * Compose state. DeletePhotoAction only captures the state holders and forwards each tapped photo
 * to deletePhoto. That function launches on the given scope, flags the photo as being deleted and
 * calls the delete callback. It then either drops the photo from the list or records an error.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.data.VehiclePhoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The delete callback handed to each photo card. */
internal class DeletePhotoAction(
    private val existing: VehicleCard?,
    private val scope: CoroutineScope,
    private val onDeletePhoto: suspend (String, String) -> Unit,
    private val deletingId: MutableState<String?>,
    private val photoError: MutableState<String?>,
    private val photos: MutableState<List<VehiclePhoto>>,
    private val coverUrl: MutableState<String?>,
) : (VehiclePhoto) -> Unit {
    override fun invoke(photo: VehiclePhoto) =
        deletePhoto(existing, scope, onDeletePhoto, deletingId, photoError, photos, coverUrl, photo)
}

/** Elimina la foto dal veicolo salvato e la toglie dalla lista locale (e dalla copertina). */
private fun deletePhoto(
    existing: VehicleCard?,
    scope: CoroutineScope,
    onDeletePhoto: suspend (String, String) -> Unit,
    deletingId: MutableState<String?>,
    photoError: MutableState<String?>,
    photos: MutableState<List<VehiclePhoto>>,
    coverUrl: MutableState<String?>,
    photo: VehiclePhoto,
) {
    // Without a saved vehicle there is no vehicle id to delete against, so the tap is ignored and
    // no state changes.
    val vehicle = existing ?: return
    scope.launch {
        deletingId.value = photo.id
        photoError.value = null
        runCatching { onDeletePhoto(vehicle.id, photo.id) }
            .onSuccess {
                photos.value = photos.value.filter { it.id != photo.id }
                if (photo.kind == "cover") coverUrl.value = null
            }
            .onFailure { photoError.value = it.message ?: "Eliminazione non riuscita." }
        // Cleared after success and failure alike, because runCatching keeps a thrown error from
        // skipping this line.
        deletingId.value = null
    }
}
