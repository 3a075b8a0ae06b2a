/*
 * Keeps the chat screen's small UI pieces as single reusable lambda instances: a spacer and a
 * header usable as lazy-list items, a standalone header, and a rounded divider bar. The in-list
 * header runs with the page gutter set to zero.
 */
package it.selvitro.ncc.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccRootHeader
import it.selvitro.ncc.design.LocalNccPageGutter

object ComposableSingletonsNccChatScreen {
    internal val spacerLambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.size(4.dp))
    }

    internal val pageGutterLambda: @Composable LazyItemScope.() -> Unit = {
        CompositionLocalProvider(LocalNccPageGutter provides 0.dp) {
            chatHeaderLambdaInPage()
        }
    }

    internal val chatHeaderLambda: @Composable () -> Unit = {
        NccRootHeader(title = "Messaggi")
    }

    internal val chatHeaderLambdaInPage: @Composable () -> Unit = {
        NccRootHeader(title = "Messaggi")
    }

    /**
     * Padding comes before size, so the bar stays 44 by 5 dp with 14 dp of vertical space outside
     * it. CircleShape fully rounds the bar's 5 dp ends.
     */
    internal val dividerLambda: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .padding(top = 10.dp, bottom = 4.dp)
                .size(width = 44.dp, height = 5.dp)
                .background(BkColor.line2, CircleShape),
        )
    }
}
