package it.selvitro.ncc.design

import it.selvitro.core.design.BkChipTone

/**
 * Testo, tono e icona opzionale di una pill di stato.
 */
data class NccPillSpec(val text: String, val tone: BkChipTone, val icon: NccPillIcon? = null)
