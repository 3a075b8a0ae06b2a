// Stand-in for androidx.activity (ComponentActivity, OnBackPressedDispatcher and its callback/owner,
// enableEdgeToEdge), which no registry here serves: an android.app.Activity that is also the
// LifecycleOwner and OnBackPressedDispatcherOwner the Compose code reads.
package androidx.activity

import android.app.Activity
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

interface OnBackPressedDispatcherOwner : LifecycleOwner {
    val onBackPressedDispatcher: OnBackPressedDispatcher
}

abstract class OnBackPressedCallback(enabled: Boolean) {
    var isEnabled: Boolean = enabled
    internal var dispatcher: OnBackPressedDispatcher? = null
    abstract fun handleOnBackPressed()
    fun remove() { dispatcher?.callbacks?.remove(this); dispatcher = null }
}

/** The last added enabled callback takes the back press; with none, [fallback] runs. */
class OnBackPressedDispatcher(private val fallback: Runnable? = null) {
    internal val callbacks = mutableListOf<OnBackPressedCallback>()
    fun addCallback(callback: OnBackPressedCallback) { callback.dispatcher = this; callbacks += callback }
    fun hasEnabledCallbacks(): Boolean = callbacks.any { it.isEnabled }
    fun onBackPressed() { callbacks.lastOrNull { it.isEnabled }?.handleOnBackPressed() ?: fallback?.run() }
}

open class ComponentActivity : Activity(), OnBackPressedDispatcherOwner {
    // Unsafe: the activity's thread is not the desktop main dispatcher's.
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry
    override val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    /** What setContent gave, inside the activity's composition locals: a host or test composes it. */
    var content: (@Composable () -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE) }
    override fun onStart() { super.onStart(); registry.handleLifecycleEvent(Lifecycle.Event.ON_START) }
    override fun onResume() { super.onResume(); registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME) }
    override fun onPause() { registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE); super.onPause() }
    override fun onStop() { registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP); super.onStop() }
    override fun onDestroy() { registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY); super.onDestroy() }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()
}

fun ComponentActivity.enableEdgeToEdge() = window.setDecorFitsSystemWindows(false)
