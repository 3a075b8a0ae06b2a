package it.selvitro.core.design

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun StatusBarIcons(light: Boolean) {
    val view = LocalView.current
    // Layout previews have no Activity window to change, so the effect is skipped there.
    if (view.isInEditMode) return
    DisposableEffect(light) {
        val window = (view.context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        val prev = controller?.isAppearanceLightStatusBars
        // Light icons are wanted when light is true, so the system flag is set to the opposite.
        controller?.isAppearanceLightStatusBars = !light
        // Restores the value read before the change, so leaving the screen or switching light puts
        // back the earlier icons.
        onDispose { prev?.let { controller?.isAppearanceLightStatusBars = it } }
    }
}
