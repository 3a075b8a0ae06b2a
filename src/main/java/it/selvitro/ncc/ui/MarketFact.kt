package it.selvitro.ncc.ui

/**
 * A single fact shown on a market card: [kind] says what it describes, [text] is its display value.
 */
data class MarketFact(val kind: MarketFactKind, val text: String)
