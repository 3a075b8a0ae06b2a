package it.selvitro.ncc.shell

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.AuthStore
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.NccDataRefresh
import it.selvitro.ncc.data.onBumpWhileStarted
import it.selvitro.ncc.design.NccMeasuresLayout
import it.selvitro.ncc.push.NccNotifications
import it.selvitro.ncc.push.NccPushRegistrar
import it.selvitro.ncc.push.NccRouter
import it.selvitro.ncc.push.toNccRoute
import kotlinx.coroutines.flow.drop

/**
 * Shell navigabile Ncc: barra inferiore delle tab + uno stack per tab.
 *
 * Lo stato di ogni voce vive in un [SaveableStateHolder] con la chiave della voce; quando una
 * voce esce dal navigatore il suo stato viene rimosso dallo holder. Il navigatore stesso
 * sopravvive alla ricreazione tramite il suo [NccNavigator.saver].
 */
@Composable
fun NccShell(api: NccApi, auth: AuthStore) {
    val scope = rememberCoroutineScope()
    // Survives process death and configuration changes through the Saver. The store and the holder
    // bindings are recreated.
    val navigator = rememberSaveable(saver = NccNavigator.saver) { NccNavigator() }
    val store = remember { NccHomeStore(scope) }
    val holder = rememberSaveableStateHolder()
    // Libera lo stato salvato delle voci rimosse dal navigatore.
    SideEffect { navigator.onEntryRemoved = { entry -> holder.removeState(entry.key) } }

    // showSkeleton = true only here. Every later reload passes false.
    LaunchedEffect(Unit) { store.load(api, showSkeleton = true) } // primo caricamento della home
    // Ricarica a ogni nuovo valore del token di refresh (il valore corrente è escluso).
    LaunchedEffect(Unit) {
        // drop(1) skips the value the flow holds at collection time. The initial load is already
        // done by the effect above.
        NccDataRefresh.token.drop(1).collect { store.load(api, showSkeleton = false) }
    }
    // Al ritorno dal background segnala un refresh live.
    ReloadAfterBackground { NccDataRefresh.bumpLive() }
    // Ricarica a ogni bump del token live mentre il lifecycle è avviato.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(lifecycle) {
        // Keyed on lifecycle: a new lifecycle owner cancels the old collector and starts a new
        // one.
        NccDataRefresh.liveToken.onBumpWhileStarted(lifecycle) { store.load(api, showSkeleton = false) }
    }

    PushRegistration(auth, api)
    ConsumePendingRoute(navigator)

    BackHandler(enabled = navigator.canGoBack) { navigator.back() }

    Scaffold(
        containerColor = BkColor.screen,
        bottomBar = {
            NccTabBar(
                selected = navigator.selected,
                richiesteBadge = store.openRequestsBadge,
                onSelect = navigator::select,
            )
        },
    ) { innerPadding ->
        NccMeasuresLayout(Modifier.fillMaxSize()) {
            // Solo la tab attiva è composta; il key ne ricrea lo stack quando cambia.
            val active = navigator.selected
            // Switching tabs disposes the previous TabStack. State survives only what the holder
            // and the navigator save.
            key(active) {
                TabStack(active, navigator, store, holder, api, auth, innerPadding)
            }
        }
    }
}

/**
 * Pila di una tab: la radice e le voci pushate restano tutte composte una sopra l'altra; solo la
 * cima viene misurata e posizionata e riceve il vero proprietario del back dispatcher.
 */
@Composable
private fun TabStack(
    tab: NccTab,
    navigator: NccNavigator,
    store: NccHomeStore,
    holder: SaveableStateHolder,
    api: NccApi,
    auth: AuthStore,
    innerPadding: PaddingValues,
) {
    // Le voci sotto la cima ricevono un proprietario inerte, così i loro BackHandler non
    // intercettano il back di sistema; solo la cima usa il proprietario reale.
    val supervisor = checkNotNull(LocalOnBackPressedDispatcherOwner.current) {
        "NccShell senza OnBackPressedDispatcherOwner"
    }
    val inert = rememberInertBackOwner()
    // The root key is derived from the tab name, for example "root-HOME". It must stay distinct
    // from the keys of pushed entries, because both share the same key() scope and the same
    // holder.
    val layers = (listOf("root-${tab.name}" to tab.rootRoute) +
        navigator.stack(tab).map { it.key to it.route })
    // Misura e posiziona solo la cima, a tutto spazio; le altre voci restano composte ma non
    // vengono piazzate.
    Layout(
        modifier = Modifier.fillMaxSize(),
        content = {
            layers.forEachIndexed { index, (routeKey, route) ->
                key(routeKey) {
                    // Recomputed on every recomposition. After a push or pop, the former top and
                    // the new top swap owners without losing their composition.
                    val isTop = index == layers.lastIndex
                    Box(Modifier.fillMaxSize()) {
                        holder.SaveableStateProvider(routeKey) {
                            // A screen that calls BackHandler while below the top registers on the
                            // inert dispatcher. It becomes active on the supervisor only once it
                            // is the top again and recomposes.
                            CompositionLocalProvider(
                                LocalOnBackPressedDispatcherOwner provides if (isTop) supervisor else inert,
                            ) {
                                NccRouteScreen(route, navigator, store, api, auth, innerPadding)
                            }
                        }
                    }
                }
            }
        },
    ) { measurables, constraints ->
        val placeable = measurables.last().measure(constraints)
        // Only the last measurable, the top of the stack, is measured and placed. The layout
        // always takes the full max size, so lower entries keep their state but take no space and
        // draw nothing.
        layout(constraints.maxWidth, constraints.maxHeight) { placeable.place(0, 0) }
    }
}

/**
 * Proprietario con un dispatcher proprio, mai collegato al back di sistema; ricordato per
 * lifecycle owner così resta lo stesso tra le ricomposizioni.
 */
@Composable
private fun rememberInertBackOwner(): OnBackPressedDispatcherOwner {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the inert owner reports the same lifecycle as the real one.
    return remember(lifecycleOwner) {
        object : OnBackPressedDispatcherOwner {
            /**
             * A fresh dispatcher that nothing feeds back events into. Its callbacks never run.
             */
            override val onBackPressedDispatcher = OnBackPressedDispatcher()
            override val lifecycle: Lifecycle get() = lifecycleOwner.lifecycle
        }
    }
}

@Composable
private fun ConsumePendingRoute(navigator: NccNavigator) {
    // Attende un frame prima di aprire una route pendente.
    var settled by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Suspends until the first frame, giving the initial composition time to finish before
        // navigating.
        withFrameNanos { }
        settled = true
    }
    val pending by NccRouter.route.collectAsStateWithLifecycle()
    LaunchedEffect(pending, settled) {
        val route = pending ?: return@LaunchedEffect
        // The effect restarts when settled flips to true. A route that arrived during the first
        // frame is then opened, not dropped.
        if (!settled) return@LaunchedEffect
        navigator.open(route.toNccRoute())
        // Cleared only after open(), so the same pending value is not opened again when the effect
        // restarts.
        NccRouter.consume()
    }
}

/**
 * Lancia [reload] quando l'app torna avviata dopo uno stop (STOP → START). Il primo START non
 * scatta.
 */
@Composable
private fun ReloadAfterBackground(reload: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Starts false, so the first ON_START after creation does not reload. Only a START that
        // follows a STOP fires.
        var wasStopped = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> wasStopped = true
                Lifecycle.Event.ON_START -> if (wasStopped) {
                    wasStopped = false
                    reload()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer here keeps a replaced or disposed owner from calling reload().
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

@Composable
private fun PushRegistration(auth: AuthStore, api: NccApi) {
    val context = LocalContext.current
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* esito ignorato */ }
    LaunchedEffect(Unit) {
        NccNotifications.ensureChannel(context)
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, the request is
        // skipped.
        val needsPermission = Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        // launch() does not wait for the user's answer, so push registration below proceeds
        // whether or not it is granted.
        if (needsPermission) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        NccPushRegistrar.registerPushIfLoggedIn(auth, api)
    }
}
