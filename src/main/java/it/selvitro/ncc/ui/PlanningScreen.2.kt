package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccSquareIconButton
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.localNccPageGutter
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle
import java.time.LocalDate

// Header of the planning screen: day stepper, "today" shortcut, the day's
// service count with the unassigned chip, and the date picker sheet.
@Composable
private fun PlanningHeader(store: PlanningStore, onBack: () -> Unit) {
    val nlc = nccLayout()
    val gutter = NccDims.gutter(nlc)
    val scope = rememberCoroutineScope()
    var showDatePicker by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(nlc.pick(10.dp, 12.dp, 14.dp))) {
        // The header content reads the same gutter through localNccPageGutter, so its edges line
        // up with the rows below, which are padded by that gutter directly.
        CompositionLocalProvider(localNccPageGutter provides gutter) {
            PlanningHeaderContent(store, onBack = onBack, scope = scope)
        }
        Column(Modifier.padding(horizontal = gutter), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Row 1: [‹] date_title [›] [Oggi]
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // LocalDate handles month and year rollover, so stepping back or forward is always
                // exactly one calendar day.
                NccSquareIconButton(NccIcons.chevronLeftThin, { store.goTo(store.date.minusDays(1)) }, "Giorno precedente")
                // weight(1f, fill = false) lets a long title shrink and ellipsize, so the arrows
                // and the shortcut keep their space.
                NccText(
                    planningDayTitle(store.date),
                    style = NccFont.of(NccFont.Style.CardTitle, nlc, BkColor.ink),
                    modifier = Modifier.weight(1f, fill = false).clickable(onClickLabel = "Scegli il giorno", role = Role.Button) { showDatePicker = true }.testTag("planning-date-stepper"),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                NccSquareIconButton(NccIcons.chevronRightThin, { store.goTo(store.date.plusDays(1)) }, "Giorno successivo")
                // The shortcut is hidden once the date already equals today in NCC_ROME_ZONE, so
                // the device's own time zone never decides this. The tap uses the same zone, so
                // the chip disappears after it.
                if (store.date != LocalDate.now(NCC_ROME_ZONE)) {
                    NccText("Oggi", modifier = Modifier
                        .clip(CircleShape).background(Color.White, CircleShape).border(1.dp, BkColor.azure, CircleShape)
                        .clickable(role = Role.Button) { store.goTo(LocalDate.now(NCC_ROME_ZONE)) }.padding(horizontal = 12.dp, vertical = 8.dp).testTag("planning-today-shortcut"),
                        style = nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc), FontWeight.Bold, BkColor.azure))
                }
            }
            // Row 2: meta · unassigned pill
            val day = store.day
            // While no day is loaded, only the stepper row shows.
            if (day != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    NccText(planningServicesCount(day.items.size), style = NccFont.of(NccFont.Style.Meta, nlc, BkColor.muted))
                    // With zero unassigned services, only the count is shown, without the
                    // separator or the pill.
                    if (day.unassignedCount > 0) {
                        NccText("·", style = NccFont.of(NccFont.Style.Meta, nlc, BkColor.faint))
                        NccPill(planningUnassignedLabel(day.unassignedCount), BkChipTone.Amber, Modifier.testTag("planning-unassigned-chip"), icon = Icons.Filled.Warning)
                    }
                }
            }
        }
    }

    // The flag uses remember, not rememberSaveable, so an open sheet closes if the activity is
    // recreated.
    if (showDatePicker) {
        PlanningDatePickerSheet(
            store.date,
            { showDatePicker = false },
            { newDate ->
                store.goTo(newDate)
                // Picking a date moves the store and closes the sheet. Dismissing only closes it
                // and keeps the current date.
                showDatePicker = false
            },
        )
    }
}

@Composable
private fun PlanningHeaderContent(store: PlanningStore, onBack: () -> Unit, scope: kotlinx.coroutines.CoroutineScope) = Unit
