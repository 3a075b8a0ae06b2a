package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.MarketBoard
import it.selvitro.ncc.data.MarketListingCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccEdgeToEdgeScroll
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccFilterChip
import it.selvitro.ncc.design.nccLayout
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.marketScreenBody(
  board: MarketBoard?,
  api: NccApi,
  tab: MutableState<MarketTab>,
  scope: CoroutineScope,
  loading: MutableState<Set<String>>,
  selectedListing: MutableState<MarketListingCard?>,
  requesting: MutableState<Boolean>,
  loadBusy: MutableState<Boolean>,
  loadError: MutableState<String?>,
  loadedBoard: MutableState<MarketBoard?>,
) {
  if (board == null) {
    // A null board shows a spinner while a load is busy, and otherwise an error state with a
    // retry.
    if (marketScreenLoading(loadBusy)) {
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 80.dp),
        contentAlignment = Alignment.Center,
      ) {
        CircularProgressIndicator(
          modifier = Modifier.size(28.dp),
          color = BkColor.azure,
          strokeWidth = 2.dp,
        )
      }
    } else {
      NccErrorState(
        title = "Impossibile caricare il market",
        message = marketScreenError(loadError),
        onRetry = remember(api) { { loadMarketRequest(api, loadBusy, loadError, loadedBoard) } },
        modifier = Modifier.padding(top = 40.dp),
      )
    }
    // Without this return, the tab row and content below would be built against a null board.
    return
  }

  Column(
    verticalArrangement = Arrangement.spacedBy(nccLayout().pick(16.dp, 18.dp, 20.dp)),
  ) {
    NccEdgeToEdgeScroll {
      MarketTab.entries.forEach { itemTab ->
        item(key = itemTab.name) {
          val title = marketTabTitle(itemTab, board)
          val selected = marketScreenTab(tab) == itemTab
          // The tab chips are keyed on the tab state and this chip's ordinal, so each chip keeps
          // the same click lambda across recompositions.
          val onTabSelected = remember(tab, itemTab.ordinal) { { setMarketTab(tab, itemTab) } }
          NccFilterChip(
            label = title,
            selected = selected,
            onClick = onTabSelected,
          )
        }
      }
    }

    MarketContent(
      tab = marketScreenTab(tab),
      board = board,
      loading = marketScreenFilters(loading),
      onOpenOwnListing = remember { { card -> setSelectedListing(selectedListing, card) } },
      onCancelListing = remember(scope, api) {
        { listing ->
          runAction(scope, loading, requesting, api, loadBusy, loadError, loadedBoard, listing.id, "Corsa ritirata.") {
            cancelListingRequest(api, listing)
          }
        }
      },
      onAccept = remember(scope, api) {
        { proposal ->
          runAction(
            scope,
            loading,
            requesting,
            api,
            loadBusy,
            loadError,
            loadedBoard,
            proposal.id,
            acceptSuccessMessage(proposal.type),
            true,
          ) { acceptProposalRequest(api, proposal) }
        }
      },
      onReject = remember(scope, api) {
        { proposal ->
          runAction(scope, loading, requesting, api, loadBusy, loadError, loadedBoard, proposal.id, "Proposta rifiutata.") {
            rejectProposalRequest(api, proposal)
          }
        }
      },
    )
  }
}

private fun onOwnListingChosen(
  listing: MarketListingCard,
  selectedListing: MutableState<MarketListingCard?>,
  api: NccApi,
  scope: CoroutineScope,
  loading: MutableState<Set<String>>,
  requesting: MutableState<Boolean>,
  loadBusy: MutableState<Boolean>,
  loadError: MutableState<String?>,
  loadedBoard: MutableState<MarketBoard?>,
)
{
  // The selection is cleared before the choose request is launched.
  setSelectedListing(selectedListing, null)
  runAction(
    scope,
    loading,
    requesting,
    api,
    loadBusy,
    loadError,
    loadedBoard,
    listing.id,
    "Corsa tua. Trovi il cliente nei tuoi servizi.",
  ) { chooseListingRequest(api, listing) }
}
