// Stand-in for Vico charts (com.patrykandpatrick.vico.core.cartesian.axis), which no registry here
// serves: axes are taken and not drawn.
package com.patrykandpatrick.vico.core.cartesian.axis

class HorizontalAxis {
    class ItemPlacer(val spacing: () -> Int) {
        companion object { fun aligned(spacing: () -> Int = { 1 }) = ItemPlacer(spacing) }
    }
    companion object
}

class VerticalAxis {
    class ItemPlacer(val count: () -> Int?) {
        companion object { fun count(count: () -> Int?) = ItemPlacer(count) }
    }
    companion object
}
