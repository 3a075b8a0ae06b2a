/*
 * Draws the full-screen intro: a box filling its space with the screen background, clipped to its
 * bounds, with a coastline image at the bottom centre and the brand lockup in the middle. The
 * content is a private lambda on BoxWithConstraintsScope, so it reads maxWidth and maxHeight to
 * size the coastline through NccIntro and the key through NccBrand.Hero. It also hands four
 * wordmark sizes to NccLayoutClass.of(maxWidth).pick. Those sizes are recomputed whenever the
 * constraints change.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.res.painterResource
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.R
import it.selvitro.ncc.design.NccBrand
import it.selvitro.ncc.design.NccLayoutClass

/**
 * Full-screen splash exposed to accessibility as a single "SelviTro NCC" node.
 */

@Composable
fun NccIntroScreen(modifier: Modifier = Modifier) {
    // BoxWithConstraints is needed because the content lambda reads maxWidth and maxHeight.
    // Clearing and replacing the semantics hides the children's own nodes. The "splash" test tag
    // lets UI tests find the screen.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .clipToBounds()
            .pointerInput(Unit) {
                // Keep receiving pointer events for as long as the splash is shown.
                awaitPointerEventScope {
                    // The loop never ends on its own, so the handler stays active until the splash
                    // leaves composition and its coroutine is cancelled.
                    while (true) awaitPointerEvent()
                }
            }
            .clearAndSetSemantics { contentDescription = "SelviTro NCC" }
            .testTag("splash"),
        content = splashScreenContent,
    )
}

/** The intro's body: the coastline emblem along the bottom and the brand lockup in the centre. */
private val splashScreenContent: @Composable BoxWithConstraintsScope.() -> Unit = {
    Image(
        painterResource(R.drawable.ncc_coastline),
        contentDescription = null,
        modifier = Modifier.align(Alignment.BottomCenter).width(NccIntro.coastlineWidth(maxWidth, maxHeight))
            .aspectRatio(NccIntro.COASTLINE_ASPECT),
        colorFilter = NccIntro.coastlineFilter,
    )
    NccBrand.Hero(
        keyWidth = NccIntro.keyWidth(maxWidth, maxHeight),
        wordmarkSize = NccLayoutClass.of(maxWidth).pick(40f, 44f, 48f, 52f),
        modifier = Modifier.align(Alignment.Center),
    )
}
