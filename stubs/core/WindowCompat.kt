// Stand-in for androidx.core.view (WindowCompat, WindowInsetsControllerCompat), which no registry
// here serves: the status bar icon tone goes to the window's decor view flags, changed on the view's
// own thread (the composition may run on another).
@file:Suppress("DEPRECATION")
package androidx.core.view

import android.view.View
import android.view.Window

class WindowInsetsControllerCompat(window: Window) {
    private val decor = window.decorView
    var isAppearanceLightStatusBars: Boolean
        get() = decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0
        set(light) {
            decor.post {
                val flags = decor.systemUiVisibility
                decor.systemUiVisibility = if (light) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
}

object WindowCompat {
    fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window)
}
