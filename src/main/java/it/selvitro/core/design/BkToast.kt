package it.selvitro.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** How long a toast stays before it dismisses itself. */
const val BK_TOAST_MILLIS = 3_000L

/**
 * A short message over the page: nothing while [data] is null; otherwise an ink pill with a dot
 * in the tone's colour, dismissed through [onDismiss] after [BK_TOAST_MILLIS].
 */
@Composable
fun BkToast(data: BkToastData?, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    if (data == null) return
    // Keyed on the data, so a new toast restarts the timer.
    LaunchedEffect(data) {
        delay(BK_TOAST_MILLIS)
        onDismiss()
    }
    Row(
        modifier
            .padding(horizontal = 20.dp)
            .background(BkColor.ink, RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(data.tone.foreground, CircleShape))
        Text(data.message, style = TextStyle(color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
    }
}
