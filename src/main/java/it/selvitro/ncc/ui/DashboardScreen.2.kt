package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.StatsData
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSegmented
import it.selvitro.ncc.design.nccLayout

@Composable
fun DashboardScreen(
  api: NccApi,
  onBack: () -> Unit,
  contentPadding: PaddingValues = PaddingValues(),
  onOpenDriver: (entityId: String, name: String) -> Unit = { _, _ -> },
  onOpenReviews: () -> Unit = {},
) {
  StatusBarIcons(darkIcons = false)
  // rememberSaveable keeps the chosen period across configuration changes, while data, loading and
  // error use plain remember and start empty again.
  val periodState = rememberSaveable { mutableStateOf(StatsPeriod.Week) }
  var period by periodState
  val dataState = remember { mutableStateOf<StatsData?>(null) }
  val loadingState = remember { mutableStateOf(true) }
  val errorState = remember { mutableStateOf<String?>(null) }
  // Restarts whenever the selected period changes. The last argument is true only while no stats
  // have loaded yet, so later period switches run with false while the current stats stay on
  // screen.
  LaunchedEffect(period) { load(api, loadingState, periodState, dataState, errorState, dataState.value == null) }
  val data = dataState.value
  // A manual refresh is only offered once stats are on screen.
  val refreshNow: (suspend () -> Unit)? = data?.let { remember(api, periodState) { suspend { load(api, loadingState, periodState, dataState, errorState, false) } } }
  NccPage(
    contentPadding = contentPadding,
    header = { NccPushHeader(title = "Full Dashboard", back = onBack, backLabel = "Gestione") },
    onRefreshNow = refreshNow,
  ) {
    item(key = "period") {
      // Options stretch to full width only on the compact layout class.
      NccSegmented(options = listOf(StatsPeriod.Week to "Settimana", StatsPeriod.Month to "Mese"), selected = period, onSelected = { period = it }, fillWidth = nccLayout() == NccLayoutClass.Compact)
    }
    // The fixed keys "period" and "content" keep the same item identity when data arrives or the
    // period changes.
    item(key = "content") {
      dashboardContentItems(data, onOpenDriver, onOpenReviews, api, periodState, loadingState, errorState, dataState, this)
    }
  }
}
