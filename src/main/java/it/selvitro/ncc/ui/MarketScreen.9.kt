package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.MarketBoard
import it.selvitro.ncc.data.MarketListingCard
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.localNccCardIsHorizontal
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

// Amount pill with an optional "waiting reply" line below; only shown on horizontal cards.
@Composable
private fun MarketAmountColumn(
  amount: String,
  waitingReply: String?,
) {
  // Returning here drops the whole column on vertical cards, so the amount pill goes too, not only
  // the waiting line.
  if (!localNccCardIsHorizontal.current) return
  val l = nccLayout()
  Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
    MarketAmountPill(amount, true)
    // Both null and an empty string skip the waiting row.
    if (!waitingReply.isNullOrEmpty()) {
      val meta = NccFont.size(NccFont.Style.Meta, l)
      Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // The icon is sized two units above the Meta text size, e.g. Meta 12 gives 14.dp. It has
        // no content description because the text beside it carries the meaning.
        Icon(
          imageVector = Icons.Outlined.HourglassEmpty,
          contentDescription = null,
          tint = NccColor.amberText,
          modifier = Modifier.size((meta + 2).dp),
        )
        NccText(
          text = waitingReply,
          style = nccTextStyle(meta, FontWeight.SemiBold, NccColor.amberText),
        )
      }
    }
  }
}

/**
 * Writing value makes Compose recompose whatever reads this state. These setters do nothing beyond
 * that assignment.
 */
private fun setBoardState(state: MutableState<MarketBoard>, value: MarketBoard) {
  state.value = value
}

private fun setQueryState(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setTabState(state: MutableState<MarketTab>, value: MarketTab) {
  state.value = value
}

private fun setFiltersState(state: MutableState<Set<String>>, value: Set<String>) {
  state.value = value
}

private fun setToastState(state: MutableState<BkToastData?>, value: BkToastData?) {
  state.value = value
}

private fun setSelectedCardState(state: MutableState<MarketListingCard?>, value: MarketListingCard?) {
  state.value = value
}
