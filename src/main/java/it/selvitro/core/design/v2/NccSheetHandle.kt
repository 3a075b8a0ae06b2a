/*
 * Draws a 44 by 4 dp bar with fully rounded ends, filled with BkColor.line2 and spaced 10 dp above
 * and 12 dp below; the composable takes no parameters.
 */
package it.selvitro.core.design.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor

@Composable
fun NccSheetHandle() {
    Box(
        Modifier
            .padding(top = 10.dp, bottom = 12.dp)
            .width(44.dp)
            .height(4.dp)
            .clip(CircleShape)
            .background(BkColor.line2)
    )
}
