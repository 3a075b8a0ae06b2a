package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccDividedColumn
import it.selvitro.ncc.design.NccEmptyState

/**
 * These lambdas are held in top-level vals, so the same composable instance is reused instead of
 * being rebuilt on every recomposition.
 */
internal val loadingRows: @Composable (LazyItemScope.() -> Unit) = {
    LoadingRows()
};

/**
 * The top padding of 8 dp separates the empty state from whatever sits above it in the list.
 */
internal val emptyState: @Composable (LazyItemScope.() -> Unit) = {
    NccEmptyState(
        Icons.Outlined.NotificationsOff,
        "Nessuna notifica",
        Modifier.padding(top = 8.dp),
        "Le novità appariranno qui.",
    )
};

internal val explainerCard: @Composable (LazyItemScope.() -> Unit) = {
    ExplainerCard()
};

// Placeholder row shown while notifications are loading.
internal val skeletonRow: @Composable (() -> Unit) = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 44 dp circle stands in for the avatar, keeping the skeleton the same height as a
        // loaded row so content does not jump when data arrives.
        Box(Modifier.size(44.dp).background(BkColor.Card2, CircleShape))
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Two bars of different widths, 170 dp and 230 dp, mimic a title line over a longer
            // subtitle line.
            Box(
                Modifier
                    .width(170.dp)
                    .height(11.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(BkColor.Card2)
            )
            Box(
                Modifier
                    .width(230.dp)
                    .height(9.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(BkColor.Card2)
            )
        }
        // The Spacer takes the row's leftover width via weight, so the two fixed-width bars stay
        // at the start and the row still spans the full width.
        Spacer(Modifier.weight(1f))
    }
};

internal val highPriorityRow: @Composable (() -> Unit) = {
    ExplainerRow(
        Icons.Filled.Bolt,
        BkColor.Amber,
        "Alta priorità",
        "Urgenze e annullamenti, con suono dedicato.",
    )
};

internal val normalRow: @Composable (() -> Unit) = {
    ExplainerRow(
        Icons.Filled.Inbox,
        BkColor.Azure,
        "Normali",
        "Nuove proposte e modifiche d'orario.",
    )
};

internal val silentRow: @Composable (() -> Unit) = {
    ExplainerRow(
        Icons.Filled.Verified,
        BkColor.Ok,
        "Silenziose",
        "Conferme, acconti ricevuti e recensioni.",
    )
};

/**
 * The three rows appear in order from loudest to quietest: high priority with sound, then normal,
 * then silent.
 */
internal val cardContent: @Composable (ColumnScope.() -> Unit) = {
    NccDividedColumn {
        item(highPriorityRow)
        item(normalRow)
        item(silentRow)
    }
};
