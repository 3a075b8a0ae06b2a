package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.design.nccLayout
import java.time.LocalDate

// Vehicle entry of the vehicles section: the edit click is only wired when the flag is set.
@Composable
private fun VehicleEntry(
    card: VehicleCard,
    today: LocalDate,
    actions: ProfileActions,
    isLast: Boolean,
) = VehicleRow(
    card = card,
    today = today,
    onClick = remember(actions, card) { { actions.onEditVehicle(card) } }.takeUnless { !isLast },
)

// Measures the available width and lets the content pick the wide or narrow layout.
@Composable
private fun VehicleRow(card: VehicleCard, today: LocalDate, onClick: (() -> Unit)?) {
    val layout = nccLayout()
    // maxWidth is the width the parent allows this row. If the parent gives unbounded width, as a
    // horizontally scrolling container does, it is Dp.Infinity, and profileRowIsWide receives
    // that.
    BoxWithConstraints {
        // The wide or narrow choice is made again whenever the parent's width constraint changes.
        VehicleRowContent(
            card,
            today,
            onClick,
            profileRowIsWide(layout, maxWidth),
        )
    }
}
