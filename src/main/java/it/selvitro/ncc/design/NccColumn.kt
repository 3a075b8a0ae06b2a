package it.selvitro.ncc.design

import androidx.compose.runtime.Composable

/**
 * A [Table] column.
 *
 *  - [width] is the column width: a [NccColumnWidth].
 *  - [hairlineBefore] draws a hairline before this column.
 *  - [content] is the column's composable.
 */
class NccColumn(
    val width: NccColumnWidth,
    val hairlineBefore: Boolean = false,
    val content: @Composable () -> Unit,
)
