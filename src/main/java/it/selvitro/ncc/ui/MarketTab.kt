package it.selvitro.ncc.ui

/** The market screen's tabs: Board and Mine. */
enum class MarketTab { Board, Mine }
