package it.selvitro.core.design.v2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor

// Shared composable content for the Ncc component samples.
internal object `ComposableSingletons$NccComponentsKt` {

    internal val `lambda$843465670`: @Composable ColumnScope.() -> Unit = {
        Text("Card semplice")
    }

    /**
     * Stored as a single shared value, so every recomposition hands NccCard the same lambda
     * instance and an unchanged card can be skipped.
     */
    internal val `lambda$_1364213891`: @Composable ColumnScope.() -> Unit = {
        Text("In attesa di conferma")
    }

    internal val `lambda$_1869106171`: @Composable () -> Unit = {
        NccListRow(
            NccLeading.Tile(Icons.Filled.Person, BkColor.Azure),
            "Dati personali",
            null,
            true,
            null,
            {}
        )
        NccListRow(NccLeading.Avatar("Mario Rossi"), "Mario Rossi", "Autista")
    }

    /**
     * Sample screen that renders each Ncc component variant once, so one preview shows them all
     * together.
     */
    internal val `lambda$1115553712`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(NccSpacing.Page),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            NccSectionTitle("Prossima corsa")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NccPill("Confermata", BkChipTone.Ok, Icons.Filled.Check)
                NccPill("Saldo \u20ac 90", BkChipTone.Amber)
                NccPill("Seggiolino", BkChipTone.Neutral, Icons.Outlined.ChildCare)
            }
            // Passes the stored lambda instead of an inline block, so the content argument stays
            // identical from one recomposition to the next.
            NccCard(content = `lambda$843465670`)
            NccCard(tint = NccCardTint.Amber, content = `lambda$_1364213891`)
            // The group draws two rows: a tile row with a click handler and a plain avatar row
            // that passes only the required arguments.
            NccGroup(content = `lambda$_1869106171`)
            NccNotice(NccNoticeTone.Info, "Il cliente riceve una notifica.", Icons.Outlined.Info)
            NccButton("Dettaglio corsa", NccButtonStyle.Azure, onClick = {})
            // Passes the modifier and enabled flag by position, so they must stay in the order
            // NccButton declares them.
            NccButton("Conferma", NccButtonStyle.Navy, Modifier, true, onClick = {})
            NccButton("Annulla", NccButtonStyle.Outline, onClick = {})
            NccButton("Esci", NccButtonStyle.Destructive, onClick = {})
            Spacer(Modifier.width(1.dp))
        }
    }

    /**
     * Empty and error states share one padded column with no spacing, so each state's own layout
     * sets the gap between them.
     */
    internal val `lambda$_809536612`: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(NccSpacing.Page)) {
            NccEmptyState(Icons.Filled.Person, "Nessuna corsa", "Oggi non hai corse assegnate.")
            NccErrorState("Impossibile caricare", "Connessione assente", {})
        }
    }
}
