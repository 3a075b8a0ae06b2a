// Stand-in for androidx.activity.result.PickVisualMediaRequest (androidx.activity), which no registry
// here serves.
package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia

class PickVisualMediaRequest(val mediaType: PickVisualMedia.VisualMediaType = PickVisualMedia.ImageAndVideo)
