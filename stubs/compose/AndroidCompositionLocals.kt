// Stand-in for the Android-only members of androidx.compose.ui.platform (LocalContext, LocalView,
// LocalConfiguration, AndroidUriHandler), which the Compose desktop artifacts lack. setContent provides them.
package androidx.compose.ui.platform

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
val LocalView = staticCompositionLocalOf<View> { error("CompositionLocal LocalView not present") }
val LocalConfiguration = staticCompositionLocalOf<Configuration> { Resources.getSystem().configuration }

/** Opens a link as Android's Compose does: an ACTION_VIEW Intent started through [context]. */
class AndroidUriHandler(private val context: Context) : UriHandler {
    override fun openUri(uri: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
}
