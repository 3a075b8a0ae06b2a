package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.StatsData
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccCardLabel
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccFitText
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout

@Composable
private fun IncassatoCard(stats: StatsData, period: StatsPeriod, modifier: Modifier = Modifier) {
    val nlc = nccLayout()
    // Keyed on both the daily series and the period, so the chart data is rebuilt only when either
    // changes and not on every recomposition.
    val chartData = remember(stats.daily, period) { dashboardChartData(stats.daily, period) }
    NccCard(modifier, NccDims.cardPadding(nlc)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // On compact screens the weekly chart sits beside the amount instead of below it.
            if (nlc == NccLayoutClass.Compact && period == StatsPeriod.Week && stats.daily.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The amount takes the remaining width after the chart's fixed 170dp, so a
                    // long currency string shrinks instead of pushing the chart off the card.
                    IncassatoAmount(stats, Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    IncassatoChart(chartData, Modifier.width(170.dp).height(104.dp))
                }
            } else {
                IncassatoAmount(stats)
                // With no daily data the chart is skipped entirely and only the amount is shown,
                // in both layouts.
                if (stats.daily.isNotEmpty()) {
                    IncassatoChart(
                        chartData,
                        Modifier
                            .fillMaxWidth()
                            .height(nlc.pick(120.dp, 200.dp, 230.dp, 260.dp)),
                    )
                }
            }
        }
    }
}

@Composable
private fun IncassatoAmount(stats: StatsData, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        NccCardLabel("Incassato")
        // The 0.6 factor is passed with the amount so NccFitText can fit large totals into the
        // available width.
        NccFitText(
            currency(stats.revenue),
            nccFont(NccFont.Style.AmountXL, BkColor.ink),
            0.6f,
        )
    }
}
