// Stand-in for Vico charts (com.patrykandpatrick.vico.core.cartesian.layer), which no registry here
// serves.
package com.patrykandpatrick.vico.core.cartesian.layer

import com.patrykandpatrick.vico.core.common.component.LineComponent

class ColumnCartesianLayer(val columnProvider: ColumnProvider) {
    class ColumnProvider(val columns: List<LineComponent>) {
        companion object { fun series(vararg columns: LineComponent) = ColumnProvider(columns.toList()) }
    }
}
