// Stand-in for Coil's AsyncImage (coil.compose), which no registry here serves: an image loader is a
// renderer, so it draws a plain placeholder box and loads nothing.
package coil.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    onError: ((Any) -> Unit)? = null,
    contentScale: ContentScale = ContentScale.Fit,
) = Box(modifier)
