/*
 * Builds the two screen headers, one for root screens and one for screens with a back action, plus
 * the brand block they share. Each header reads the layout class once through nccLayout() and uses
 * it for every size it picks, so spacing, icon and font sizes follow the same class. Horizontal
 * padding comes from localNccPageGutter, or NccSpacing.Page when no gutter is provided. Titles get
 * heading semantics, and caller actions are placed in the trailing RowScope slot.
 */
package it.selvitro.ncc.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import kotlin.comparisons.maxOf

/**
 * Header di una schermata ROOT: brand BL▣KEYS a sinistra, [trailing] a destra,
 * titolo grande. Gutter = [localNccPageGutter].
 */
@Composable
fun NccRootHeader(
    title: String,
    modifier: Modifier = Modifier,
    kicker: String? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The same layout value feeds both pick() and NccFont, so all sizes in this header come from
    // one layout class.
    val layout = nccLayout()
    val gutter = localNccPageGutter.current ?: NccSpacing.Page
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = gutter),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start) {
        // Brand + eventuali azioni trailing sulla stessa riga, allineati in alto.
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = layout.pick(10.dp, 12.dp, 14.dp)),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            HeaderBrand(layout = layout)
            // The weighted spacer takes the free width, which pushes trailing to the right edge,
            // and it never shrinks below 8dp.
            Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
            trailing()
        }
        // Kicker size is at least 15: if the Kicker style gives 13 for this layout, 15 is used.
        if (kicker != null) NccText(kicker, style = nccTextStyle(
            size = NccFont.size(NccFont.Style.Kicker, layout).coerceAtLeast(15f),
            color = BkColor.Muted))
        // Heading semantics let accessibility services jump to the title.
        NccText(title, modifier = Modifier.semantics { heading() },
            style = NccFont.of(NccFont.Style.LargeTitle, layout, BkColor.Ink))
    }
}

/**
 * Header di una schermata con back: back a sinistra e brand centrato nella riga, kicker, titolo PushTitle,
 * sottotitolo opzionale. Gutter = [localNccPageGutter].
 */
@Composable
fun NccPushHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    kicker: String? = null,
    subtitle: String? = null,
    trailing: @Composable RowScope.() -> Unit = {},
    backLabel: String = "Indietro",
) {
    val layout = nccLayout()
    val gutter = localNccPageGutter.current ?: NccSpacing.Page
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = gutter),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start) {
        // Riga back + brand: back a sinistra, brand centrato.
        Box(modifier = Modifier.fillMaxWidth().height(layout.pick(52.dp, 56.dp, 60.dp)),
            contentAlignment = Alignment.CenterStart) {
            // Bersaglio ≥48dp; il back visibile (22-24dp) è a bk-ink in CenterStart.
            Box(
                Modifier
                    .size(maxOf(NccSize.squareButton(layout), 48.dp))
                    .testTag("appbar-back-button")
                    .clickable(
                    onClickLabel = backLabel,
                    role = Role.Button,
                    onClick = onBack,
                ),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The icon reuses backLabel as its description, and the 10dp start padding insets
                // it inside the larger target.
                Icon(NccIcons.ArrowLeft, contentDescription = backLabel,
                    modifier = Modifier.padding(start = 10.dp).size(layout.pick(22.dp, 23.dp, 24.dp)),
                    tint = BkColor.Ink)
            }
            // Center alignment is relative to the whole row Box, so the brand stays centered
            // whatever the back target's width.
            HeaderBrand(layout = layout, modifier = Modifier.align(Alignment.Center))
        }
        // This 2dp comes on top of the Column's 4dp spacing.
        Spacer(Modifier.height(2.dp))
        // This kicker uses nccFont directly, without the 15 floor used in the root header.
        if (kicker != null) NccText(kicker, style = nccFont(NccFont.Style.Kicker, BkColor.Muted))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            // Weight 1f gives the title the remaining width, so trailing keeps its own size and
            // sits bottom-aligned with the title's last line.
            NccText(title, modifier = Modifier.weight(1f).semantics { heading() },
                style = NccFont.of(NccFont.Style.PushTitle, layout, BkColor.Ink))
            trailing()
        }
        // The subtitle uses Body size with the same 15 floor.
        if (subtitle != null) NccText(subtitle, style = nccTextStyle(
            size = NccFont.size(NccFont.Style.Body, layout).coerceAtLeast(15f), color = BkColor.Muted))
    }
}

@Composable
private fun HeaderBrand(layout: NccLayoutClass, modifier: Modifier = Modifier) {
    val logoSize = NccSize.brandKey(layout)
    // Dimensione del wordmark BL▣KEYS: nessuna esplicita su Compact, altrimenti scala con il layout.
    val wordmarkSize = if (layout == NccLayoutClass.Compact) null
        else layout.pick(10f, 11.5f, 13f)
    // The logo and wordmark are shown stacked, and a null wordmark size is passed on as is.
    NccBrand(modifier, NccBrand.Layout.Stacked, logoSize, wordmarkSize)
}
