/*
 * Uploads one picked image as a vehicle photo of a given kind and folds the result into shared
 * Compose state. invoke marks the kind as busy and clears any earlier error. It reads the image
 * through readPickedJpeg, sends its base64 text with the vehicle id and kind to the upload
 * callback, and appends the returned photo. A cover upload also removes earlier cover entries and
 * sets the cover URL to the new photo's URL.
 */
package it.selvitro.ncc.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.VehiclePhoto
import java.util.concurrent.CancellationException
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.Base64
import org.jetbrains.skia.Image
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the picked image as JPEG and uploads it as a photo of the given kind, updating the
 * local photo list and cover URL.
 */
internal class VehiclePhotoPicker(
    private val kind: String,
    private val context: Context,
    private val uri: Uri,
    private val onUploadPhoto: suspend (String, String, String) -> VehiclePhoto,
    private val vehicleId: String,
    private val busyKind: MutableState<String?>,
    private val photoError: MutableState<String?>,
    private val photos: MutableState<List<VehiclePhoto>>,
    private val coverUrl: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        setBusyKind(busyKind, kind)
        setPhotoError(photoError, null)
        try {
            val jpeg = readPickedJpeg(context, uri)
            val photo = onUploadPhoto(vehicleId, jpeg.base64, kind)
            // A new cover replaces the previous one (kept locally in sync).
            val next = if (kind == "cover") photos.value.filter { it.kind != "cover" } else photos.value
            setPhotos(photos, next + photo)
            if (kind == "cover") setCoverUrl(coverUrl, photo.url)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the enclosing coroutine still stops; otherwise the
            // generic catch below would swallow it and show it as an upload error.
            throw e
        } catch (e: Exception) {
            setPhotoError(photoError, e.message ?: "Upload non riuscito.")
        } finally {
            // Runs on success, error and cancellation alike, so the busy marker is cleared on
            // every exit path.
            setBusyKind(busyKind, null)
        }
    }
}

private fun setBusyKind(state: MutableState<String?>, v: String?) { state.value = v }
private fun setPhotoError(state: MutableState<String?>, v: String?) { state.value = v }
private fun setPhotos(state: MutableState<List<VehiclePhoto>>, v: List<VehiclePhoto>) { state.value = v }
private fun setCoverUrl(state: MutableState<String?>, v: String?) { state.value = v }

/** Legge l'immagine scelta: i byte in base64 e l'anteprima decodificata. */
internal fun readPickedJpeg(context: Context, uri: Uri): PickedJpeg {
    // A null stream from the content resolver becomes an IllegalStateException carrying this
    // message, which invoke then shows as the upload error.
    val bytes = checkNotNull(context.contentResolver.openInputStream(uri)) { "Immagine non leggibile." }.use { it.readBytes() }
    return PickedJpeg(Base64.getEncoder().encodeToString(bytes), Image.makeFromEncoded(bytes).toComposeImageBitmap())
}
