// Stand-in for androidx.activity:activity-compose (setContent, BackHandler,
// LocalOnBackPressedDispatcherOwner, rememberLauncherForActivityResult), which no registry here serves.
package androidx.activity.compose

import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.AndroidUriHandler
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.LocalLifecycleOwner

val LocalOnBackPressedDispatcherOwner = compositionLocalOf<OnBackPressedDispatcherOwner?> { null }

/** Keeps [content] on the activity (ComponentActivity.content) with the activity's locals around it. */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    // Stands where the real ComposeView stands: in the window, with the activity as its context.
    val view = View(this).also { setContentView(it) }
    // Unlike the library's setContent, which composes content into a ComposeView at once, this
    // stub only stores the wrapped lambda; nothing composes until something runs activity.content.
    this.content = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalView provides view,
            LocalConfiguration provides activity.resources.configuration,
            LocalLifecycleOwner provides activity,
            LocalOnBackPressedDispatcherOwner provides activity,
            LocalUriHandler provides AndroidUriHandler(activity),
            content = content,
        )
    }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack by rememberUpdatedState(onBack)
    val callback = remember { object : OnBackPressedCallback(enabled) { override fun handleOnBackPressed() = currentOnBack() } }
    SideEffect { callback.isEnabled = enabled }
    val dispatcher = checkNotNull(LocalOnBackPressedDispatcherOwner.current) { "No OnBackPressedDispatcherOwner" }.onBackPressedDispatcher
    DisposableEffect(dispatcher) {
        dispatcher.addCallback(callback)
        onDispose { callback.remove() }
    }
}

/** Test/host hook: [answer] gives each launch its result at once (unset: no result comes back). */
object ActivityResultHook {
    var answer: ((input: Any?) -> Any?)? = null
}

class ManagedActivityResultLauncher<I, O> internal constructor(private val onResult: State<(O) -> Unit>) {
    @Suppress("UNCHECKED_CAST")
    fun launch(input: I) { ActivityResultHook.answer?.let { onResult.value(it(input) as O) } }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val current = rememberUpdatedState(onResult)
    // The contract is ignored. The library registers the launcher with the activity's result
    // registry and delivers results later, but here launch answers at once from ActivityResultHook
    // or not at all.
    return remember { ManagedActivityResultLauncher(current) }
}
