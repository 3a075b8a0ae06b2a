package it.selvitro.ncc.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that loads the planning store.
 */
private class PlanningStoreLoader(private val store: PlanningStore) : suspend (CoroutineScope) -> Unit {
    /**
     * Lets the store load run as a coroutine body; the scope is never used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        store.load()
    }
}
