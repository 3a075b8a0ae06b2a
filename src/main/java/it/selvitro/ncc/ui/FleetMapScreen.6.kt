package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

/**
 * Marker di arrivo: pin con etichetta "PICK-UP"/"ARRIVO" e, se presente, la riga degli orari.
 * Ambra se in ritardo, grigio se ci sono warning live, verde altrimenti.
 */
@Composable
private fun FleetArrivalPin(isPickup: Boolean, timesLine: String?, late: Boolean, liveWarns: Boolean = false) {
    val nlc = nccLayout()
    // Lateness takes precedence: a late arrival stays amber even when live warnings are present.
    val col = when {
        late -> BkColor.amber
        liveWarns -> BkColor.muted
        else -> BkColor.ok
    }
    // The text colour uses the same precedence as the fill, so label and tint always agree.
    val fg = when {
        late -> NccColor.amberText
        liveWarns -> BkColor.muted
        else -> NccColor.okInk
    }
    val shape = RoundedCornerShape(9.dp)
    // Built as a lambda over the modifier so the hidden copy above the pin and the visible card
    // below come from identical content and measure the same height. Change the card only here.
    val content: @Composable (Modifier) -> Unit = { base ->
        Column(
            base.background(BkColor.card, shape).background(col.copy(alpha = 0.14f), shape)
                .border(1.dp, col.copy(alpha = 0.7f), shape)
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NccText(if (isPickup) "PICK-UP" else "ARRIVO", maxLines = 1, style = nccTextStyle(nlc.pick(11f, 12f, 12f), FontWeight.Bold, fg, letterSpacingEm = 0.6f))
            if (timesLine != null) {
                // With wrapping off and one line, the times stay on a single row, so the card's
                // height never depends on its text length.
                NccText(timesLine, softWrap = false, maxLines = 1,
                    style = nccTextStyle(nlc.pick(12f, 13f, 13f), FontWeight.SemiBold, fg, mono = true))
            }
        }
    }
    // The glyph is 60% of this size: 28.dp gives a 16.8.dp icon inside the 1.5.dp white ring.
    val pinSize = nlc.pick(26.dp, 28.dp, 30.dp)
    Column(Modifier.padding(4.dp), Arrangement.spacedBy(6.dp), Alignment.CenterHorizontally) {
        content(Modifier.alpha(0f)) // copia invisibile: bilancia la card sotto così il pin resta al centro
        // Bollino tondo con ombra, bordo bianco e fondo colorato, col glifo pin bianco al centro.
        Box(
            Modifier.shadow(3.dp, CircleShape).size(pinSize).background(Color.White, CircleShape)
                .padding(1.5.dp).background(col, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(pinSize * 0.6f),
                tint = Color.White
            )
        }
        // Without timesLine only the label shows, and the hidden copy shrinks with it.
        content(Modifier)
    }
}
