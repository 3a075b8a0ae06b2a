package it.selvitro.ncc.design

/** Tono di un avviso. */
enum class NccNoticeTone { Info, Amber, Danger, Ok }
