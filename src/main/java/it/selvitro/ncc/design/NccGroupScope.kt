/*
 * Collects composable lambdas into an internal list, in the order item is called.
 */
package it.selvitro.ncc.design

import androidx.compose.runtime.Composable

class NccGroupScope {
    internal val items = mutableListOf<@Composable () -> Unit>()
    fun item(content: @Composable () -> Unit) { items.add(content) }
}
