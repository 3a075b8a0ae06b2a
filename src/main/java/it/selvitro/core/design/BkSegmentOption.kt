package it.selvitro.core.design

/**
 * One option of a segmented control.
 *
 * @param T The value type for this segment.
 * @param value The value this segment represents.
 * @param label Visible label.
 * @param disabled Whether the segment is disabled.
 */
data class BkSegmentOption<T>(
    val value: T,
    val label: String,
    val disabled: Boolean = false,
)
