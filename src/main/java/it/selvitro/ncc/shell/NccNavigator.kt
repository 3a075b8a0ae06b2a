/*
 * Keeps one back stack of route entries per tab, plus the selected tab, as Compose state so
 * readers recompose. open and show switch to the tab that owns a route, while push adds to the
 * current tab. select and back pop or reset stacks, and each removed entry is handed to
 * onEntryRemoved.
 */
package it.selvitro.ncc.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue

internal class NccNavigator(initial: NccTab = NccTab.Oggi) {
    private var nextKey = 0L
    /**
     * A list for every tab is created up front, so getValue never throws.
     */
    private val stacks = NccTab.entries.associateWith { mutableStateListOf<NccEntry>() }
    var onEntryRemoved: (NccEntry) -> Unit = {}

    var selected: NccTab by mutableStateOf(initial)
        private set

    fun stack(tab: NccTab): List<NccEntry> = stacks.getValue(tab)

    fun open(route: NccRoute) {
        val tab = NccTab.owner(route)
        selected = tab
        if (tab.rootRoute == route) {
            clear(tab)
        } else if (stacks.getValue(tab).lastOrNull()?.route != route) {
            append(tab, route)
        }
    }

    fun show(route: NccRoute) {
        if (NccTab.owner(route).rootRoute == route) open(route) else push(route)
    }

    fun push(route: NccRoute) = append(selected, route)

    fun select(tab: NccTab) {
        // Reselecting the current tab resets it to its root.
        if (tab == selected) clear(tab)
        selected = tab
    }

    val canGoBack: Boolean
        get() = stacks.getValue(selected).isNotEmpty() || selected != NccTab.Oggi

    /**
     * Pops first, then falls back to Oggi; returns false only on Oggi with an empty stack.
     */
    fun back(): Boolean {
        val stack = stacks.getValue(selected)
        if (stack.isNotEmpty()) {
            onEntryRemoved(stack.removeAt(stack.lastIndex))
            return true
        }
        if (selected != NccTab.Oggi) {
            selected = NccTab.Oggi
            return true
        }
        return false
    }

    private fun append(tab: NccTab, route: NccRoute) {
        // For tab Oggi with nextKey 3, the key is "Oggi-3" and the counter becomes 4.
        stacks.getValue(tab).add(NccEntry("${tab.name}-${nextKey++}", route))
    }

    private fun clear(tab: NccTab) {
        val stack = stacks.getValue(tab)
        // The copy lets callbacks run after the stack is already empty.
        val removed = stack.toList()
        stack.clear()
        removed.forEach(onEntryRemoved)
    }

    companion object {
        // Only the selected tab and the key counter are saved; the stacks start empty after restore.
        val saver = Saver<NccNavigator, String>(
            save = { navigator -> "${navigator.selected.name}:${navigator.nextKey}" },
            restore = { saved ->
                val parts = saved.split(":")
                NccNavigator(NccTab.valueOf(parts[0])).apply {
                    nextKey = parts[1].toLong()
                }
            },
        )
    }
}
