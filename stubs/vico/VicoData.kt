// Stand-in for Vico charts (com.patrykandpatrick.vico.core.cartesian.data), which no registry here
// serves: the producer keeps the column series of its last transaction.
package com.patrykandpatrick.vico.core.cartesian.data

import androidx.compose.runtime.mutableStateOf

class CartesianChartModelProducer {
    internal val series = mutableStateOf<List<List<Number>>>(emptyList())

    suspend fun runTransaction(block: Transaction.() -> Unit) { series.value = Transaction().apply(block).series }

    class Transaction { internal val series = mutableListOf<List<Number>>() }
}

class ColumnSeriesScope internal constructor(private val out: MutableList<List<Number>>) {
    fun series(values: Collection<Number>) { out += values.toList() }
}

fun CartesianChartModelProducer.Transaction.columnSeries(block: ColumnSeriesScope.() -> Unit) = ColumnSeriesScope(series).block()

fun interface CartesianValueFormatter {
    fun format(context: Any, value: Double, verticalAxisPosition: Any?): CharSequence
}
