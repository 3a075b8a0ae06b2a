/*
 * Returns the url of the result of uploadMedia for contentType.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.uploadMedia

internal suspend fun uploadPublicMedia(api: NccApi, contentType: String): String =
    api.uploadMedia(contentType).url
