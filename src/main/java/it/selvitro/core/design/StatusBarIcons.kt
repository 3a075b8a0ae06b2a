package it.selvitro.core.design

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun StatusBarIcons(dark: Boolean) {
    val view = LocalView.current
    // Layout previews have no Activity window to change, so the effect is skipped there.
    if (view.isInEditMode) return
    DisposableEffect(dark) {
        val window = (view.context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        val prev = controller?.isAppearanceLightStatusBars
        // Dark icons are what the system calls a light status bar.
        controller?.isAppearanceLightStatusBars = dark
        // Restores the value read before the change, so leaving the screen or switching dark puts
        // back the earlier icons.
        onDispose { prev?.let { controller?.isAppearanceLightStatusBars = it } }
    }
}
