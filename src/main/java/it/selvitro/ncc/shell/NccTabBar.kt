/*
 * Draws the app's bottom tab bar as a floating rounded pill with one selectable item for each
 * NccTab entry. NccTabBar measures the available width, picks the pill and item sizing from it,
 * and hands each tab, its selected flag and its badge count to TabItem. A tap only calls onSelect
 * with that tab, so the caller owns the selected state and must pass the new value back in. Only
 * the Richieste tab can show a badge.
 */
package it.selvitro.ncc.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccFitText
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.nccTextStyle
import it.selvitro.ncc.design.NccText

/**
 * Used for both the ambient and the spot shadow of the pill.
 */
private val TabBarShadow = Color(0x330B1F3B) // rgba(11,31,59,0.2)
/**
 * Drawn as a 0.5dp border just inside the pill's outline.
 */
private val TabBarHairline = Color(0x14000000) // rgba(0,0,0,0.08)
/**
 * Fill behind the selected item only; other items stay transparent.
 */
private val SelectedPill = Color(0xFFEDEEF1)

/** Pill bianco traslucido con ombra morbida ed etichette. */
@Composable
fun NccTabBar(
  selected: NccTab,
  richiesteBadge: Int,
  onSelect: (NccTab) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Flottante (telefono) / centrata a larghezza contenuta (tablet).
  BoxWithConstraints(modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 4.dp)) {
    // When the width classifies as Compact, the pill spans the width minus 20dp per side, is 64dp
    // tall, and items share the width equally; otherwise it is 60dp tall, each item is a fixed
    // 80dp, and the pill is centred at the bottom.
    val tabletFloat = NccLayoutClass.of(this.maxWidth) == NccLayoutClass.Compact
    Row(
      modifier =
        Modifier.align(Alignment.BottomCenter)
          .then(if (tabletFloat) Modifier.padding(horizontal = 20.dp).fillMaxWidth() else Modifier)
          .height(if (tabletFloat) 64.dp else 60.dp)
          .shadow(16.dp, CircleShape, ambientColor = TabBarShadow, spotColor = TabBarShadow)
          .background(Color.White.copy(alpha = 0.94f), CircleShape)
          .border(0.5.dp, TabBarHairline, CircleShape)
          .padding(4.dp)
          .selectableGroup(),
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.Start,
    ) {
      // Tabs appear in enum declaration order; every tab except Richieste gets badge 0, so it
      // never shows a badge.
      NccTab.entries.forEach { tab ->
        TabItem(
          tab = tab,
          isSelected = tab == selected,
          badge = if (tab == NccTab.Richieste) richiesteBadge else 0,
          onClick = { onSelect(tab) },
          modifier = if (tabletFloat) Modifier.weight(1f) else Modifier.width(80.dp),
        )
      }
    }
  }
}

@Composable
private fun TabItem(
  tab: NccTab,
  isSelected: Boolean,
  badge: Int,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The same tint colours the icon and the label, so both switch together on selection.
  val tint = if (isSelected) BkColor.Azure else Color.Black
  // Clip comes before background so the selected fill takes the circle shape; the test tag comes
  // from the lowercased enum name, e.g. Richieste gives "tab-richieste".
  Column(
    modifier =
      modifier
        .fillMaxHeight()
        .clip(CircleShape)
        .background(if (isSelected) SelectedPill else Color.Transparent)
        .selectable(selected = isSelected, role = Role.Tab, onClick = onClick)
        .testTag("tab-${tab.name.lowercase()}"),
    verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The badge lambda emits nothing for counts of zero or below, so no empty badge is drawn.
    BadgedBox(
      badge = {
        if (badge > 0) {
          Badge(containerColor = BkColor.Danger, contentColor = Color.White) {
            NccText(badge.toString())
          }
        }
      }
    ) {
      // The icon has no content description; the label below carries the meaning.
      Icon(tab.icon, null, Modifier.size(26.dp), tint = tint)
    }
    // The label is drawn at size 11, SemiBold when selected and Medium otherwise.
    NccFitText(
      tab.title,
      nccTextStyle(
        11f,
        if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
        tint,
      ),
      0.7f,
      Modifier.padding(horizontal = 6.dp),
    )
  }
}
