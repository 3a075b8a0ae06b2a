/*
 * Pairs a message with a BkChipTone that defaults to Ok.
 */
package it.selvitro.core.design

data class BkToastData(
    val message: String,
    val tone: BkChipTone = BkChipTone.Ok,
)
