package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccAvatar
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

// Senza icona per il tipo di fatto si mostra un avatar col testo (senza il prefisso "di ").
@Composable
private fun FactIcon(
    fact: MarketFact,
    size: Dp,
) {
    when (val image = fact.kind.icon()) {
        // Avatar width matches the icon box, 8dp plus the size.
        null -> NccAvatar(fact.text.removePrefix("di "), size = 8.dp + size)
        else -> {
            // Box is 8dp wider than the size, the same width as the avatar branch, so text lines
            // up in every row with or without an icon; e.g. 18dp gives a 26dp box and a 20dp icon.
            Box(Modifier.width(8.dp + size), contentAlignment = Alignment.Center) {
                // No content description; the text beside the icon carries the fact.
                Icon(image, contentDescription = null, Modifier.size(2.dp + size), fact.kind.color())
            }
        }
    }
}

@Composable
private fun RowFact(fact: MarketFact) {
    val layoutClass = nccLayout()
    // Amount facts are bold amber, all others normal ink.
    val isAmount = fact.kind == MarketFactKind.Amount
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon size follows the layout class through pick, 18, 19 or 20dp; inline facts use 15 to
        // 17dp.
        FactIcon(fact, layoutClass.pick(18.dp, 19.dp, 20.dp))
        NccText(
            text = fact.text,
            style = nccTextStyle(
                NccFont.size(NccFont.Style.Body, layoutClass),
                if (isAmount) FontWeight.Bold else FontWeight.Normal,
                if (isAmount) NccColor.AmberText else BkColor.Ink,
            ),
        )
    }
}

@Composable
private fun InlineFact(fact: MarketFact) {
    val layoutClass = nccLayout()
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FactIcon(fact, layoutClass.pick(15.dp, 16.dp, 17.dp))
        // Inline text may take two lines; the amount pill never wraps.
        NccText(
            text = fact.text,
            maxLines = 2,
            style = nccFont(NccFont.Style.Meta, BkColor.Ink),
        )
    }
}

/** Importo su una sola riga, in un pill ambra; più grande con [priceLarge]. */
@Composable
private fun MarketAmountPill(amount: String, priceLarge: Boolean = false) {
    // One shape for both background and border, so the outline follows the fill.
    val shape = RoundedCornerShape(10.dp)
    NccText(
        text = amount,
        style = nccFont(
            if (priceLarge) NccFont.Style.AmountL else NccFont.Style.AmountM,
            NccColor.AmberText,
        ),
        softWrap = false,
        maxLines = 1,
        modifier = Modifier
            .background(BkColor.Amber.copy(alpha = 0.10f), shape)
            .border(1.dp, BkColor.Amber.copy(alpha = 0.45f), shape)
            .padding(horizontal = if (priceLarge) 14.dp else 10.dp, vertical = if (priceLarge) 8.dp else 5.dp),
    )
}
