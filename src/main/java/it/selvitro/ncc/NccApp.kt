/*
 * Shows the login screen or the logged-in shell according to the auth state, with a one-time intro
 * overlay drawn on top that fades out. The intro flag is kept by rememberSaveable, so rotation or
 * state restore does not replay the intro.
 */
package it.selvitro.ncc

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.AuthStore
import it.selvitro.ncc.data.AuthState
import it.selvitro.ncc.shell.NccShell
import it.selvitro.ncc.ui.LoginScreen
import it.selvitro.ncc.ui.NccIntro
import it.selvitro.ncc.ui.NccIntroScreen
import kotlinx.coroutines.delay

@Composable
fun NccApp(store: AuthStore) {
    // Intro una tantum: resta visibile per 900 ms dopo il primo frame, poi sfuma.
    var showIntro by rememberSaveable { mutableStateOf(true) }
    if (showIntro) {
        // Keyed on Unit, the effect starts once. If Back hides the intro first, this branch leaves
        // composition and the pending timer is cancelled.
        LaunchedEffect(Unit) {
            // Waiting for a frame makes the hold time start once the intro is actually drawn.
            withFrameNanos { }; delay(NccIntro.HOLD_MS); showIntro = false
        }
    }
    Box(modifier = Modifier.fillMaxSize()) {
        // The root content is composed beneath the overlay from the start, so it is already in
        // place when the intro fades.
        RootContent(store)
        androidx.compose.animation.AnimatedVisibility(
            visible = showIntro,
            exit = androidx.compose.animation.fadeOut(
                animationSpec = tween(350, easing = EaseOut)
            ),
        ) {
            StatusBarIcons(false)
            // Back durante l'intro la chiude.
            BackHandler(enabled = showIntro) { showIntro = false }
            NccIntroScreen()
        }
    }
}

@Composable
private fun RootContent(store: AuthStore) {
    // Collection pauses while the lifecycle is below STARTED. A state change recomposes and swaps
    // the whole screen.
    val state by store.state.collectAsStateWithLifecycle()
    when (state) {
        AuthState.LoggedOut -> LoginScreen(store)
        AuthState.LoggedIn -> NccShell(NccAppGraph.api, store)
    }
}
