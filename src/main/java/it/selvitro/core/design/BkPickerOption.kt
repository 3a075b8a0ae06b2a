/*
 * One picker choice: its label, selected state, and the callback run on selection.
 */
package it.selvitro.core.design

data class BkPickerOption(
    val label: String,
    val selected: Boolean = false,
    val onSelect: () -> Unit,
)
