package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccPageWidth
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.localNccPageGutter
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccPageSidePadding
import it.selvitro.ncc.design.NccSquareIconButton

// Header composable of the Today screen: the date label, the previous and
// next day buttons, and the search and calendar buttons.
@Composable
private fun ServicesHeader(
    dateLabel: String,
    topInset: Dp,
    onPreviousDay: () -> Unit,
    onNextDay: () -> Unit,
    onSearch: () -> Unit,
    onOpenCalendar: () -> Unit,
) {
    val layout = nccLayout()
    // BoxWithConstraints exposes maxWidth, which the side padding below is computed from.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val sidePadding = nccPageSidePadding(maxWidth, NccPageWidth.Page, layout)
        // The content starts 8.dp below topInset. The row gap is 10, 12 or 14.dp, depending on the
        // layout class.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = topInset + 8.dp, bottom = 2.dp)
                .padding(horizontal = sidePadding),
            verticalArrangement = Arrangement.spacedBy(layout.pick(10.dp, 12.dp, 14.dp)),
        ) {
            // The title sits flush with the header, without the page gutter.
            CompositionLocalProvider(localNccPageGutter provides 0.dp) {
                NccLargeTitle("Oggi")
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label whatever width the buttons leave, so a long date is
                // cut to one ellipsized line and the buttons are never squeezed.
                NccText(
                    dateLabel,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = NccFont.of(NccFont.Style.Section, layout, BkColor.ink),
                )
                // The day chevrons appear only on regular or wider layouts. On narrower ones,
                // onPreviousDay and onNextDay are never invoked from this header.
                if (layout.isRegularOrWider()) {
                    NccSquareIconButton(NccIcons.chevronLeftThin, onPreviousDay, "Giorno precedente")
                    // The end padding adds to the row's 8.dp spacing, leaving 16.dp between the
                    // chevron pair and the search button.
                    NccSquareIconButton(NccIcons.chevronRightThin, onNextDay, "Giorno successivo", Modifier.padding(end = 8.dp))
                }
                NccSquareIconButton(NccIcons.magnifyingglass, onSearch, "Cerca prenotazione", testTag = "today-search-button")
                NccSquareIconButton(NccIcons.calendar, onOpenCalendar, "Calendario", testTag = "today-calendar-button")
            }
        }
    }
}
