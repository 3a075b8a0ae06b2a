package it.selvitro.ncc.design

/**
 * State of an [NccCheckBox]: off, partial (indeterminate), or on.
 *
 * @property Off Unchecked state.
 * @property Partial Indeterminate (mixed) state.
 * @property On Checked state.
 */
enum class NccCheckState { Off, Partial, On }
