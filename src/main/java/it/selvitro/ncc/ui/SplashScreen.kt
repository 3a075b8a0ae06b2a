package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import it.selvitro.core.design.BkColor

/**
 * Full-screen splash exposed to accessibility as a single "SelviTro NCC" node.
 */

@Composable
fun NccIntroScreen(modifier: Modifier = Modifier) {
    // The pointer handler consumes input only by existing: it awaits every event and never
    // returns, so taps do not reach content beneath the splash.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .clipToBounds()
            .pointerInput(Unit) {
                // Keep receiving pointer events for as long as the splash is shown.
                awaitPointerEventScope {
                    // This loop never exits on its own and ends only when the pointer input scope
                    // is cancelled, when the splash leaves composition.
                    while (true) awaitPointerEvent()
                }
            }
            .clearAndSetSemantics { contentDescription = "SelviTro NCC" }
            .testTag("splash"),
        content = splashScreenContent,
    )
}
