package it.selvitro.ncc.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import it.selvitro.core.model.ServiceCard

/**
 * State holder for cross-service search.
 *
 * The search sheet is reopened on top only when [reopenOnReturn] is set, which happens
 * in [onOpenResult] (navigating into a result) and is consumed by [onReturnedOnTop].
 */
class ServiceSearchState(
    query: String = "",
    isPresented: Boolean = false,
    reopenOnReturn: Boolean = false,
) {
    var query by mutableStateOf(query)
        private set

    var results by mutableStateOf<List<ServiceCard>>(emptyList())
        private set

    var isSearching by mutableStateOf(false)
        private set

    var hasSearched by mutableStateOf(false)
        private set

    var isPresented by mutableStateOf(isPresented)
        private set

    /**
     * Set when a result was opened over the search; the next return to the search's
     * destination reopens the sheet on top.
     */
    var reopenOnReturn by mutableStateOf(reopenOnReturn)
        private set

    // The query whose results are currently applied (not saved).
    private var searchedQuery: String? = null

    fun present() {
        isPresented = true
    }

    /**
     * Closing the search sheet: no reopen on return, and the query is cleared.
     */
    fun dismiss() {
        isPresented = false
        reopenOnReturn = false
        // Going through onQueryChange also resets results and searching flags, so a reopened sheet
        // starts empty.
        onQueryChange("")
    }

    /**
     * New query text. Cleared input drops the whole result state; an in-flight request is
     * discarded by the query no longer matching in [onSearchFinished].
     */
    fun onQueryChange(text: String) {
        query = text
        // Whitespace-only or otherwise normalizing-to-null input counts as cleared, not as a query
        // to search.
        if (text.normalizedSearchQuery() == null) {
            results = emptyList()
            hasSearched = false
            isSearching = false
            searchedQuery = null
        }
    }

    /**
     * The search field's clear action: empties the query but keeps the sheet open.
     */
    fun clear() {
        onQueryChange("")
    }

    /**
     * The query to run, or null when nothing should be searched: the query is empty, or
     * this exact query was already searched.
     */
    fun pendingQuery(): String? {
        val current = query.normalizedSearchQuery() ?: return null
        // Both checks are needed: searchedQuery is null until a search finishes, and hasSearched
        // is false after clearing, so an empty-to-same query is run again.
        if (hasSearched && current == searchedQuery) return null
        return current
    }

    fun onSearchStarted() {
        isSearching = true
    }

    /**
     * The request ended without an outcome; `isSearching` must not stay stuck.
     */
    fun onSearchCancelled() {
        isSearching = false
    }

    /**
     * Applies a finished request's result to the state. The result is discarded when the
     * displayed query no longer matches `q`.
     */
    fun onSearchFinished(q: String, found: List<ServiceCard>) {
        isSearching = false
        // Results are compared by normalized text, so a reply for an older query is dropped after
        // isSearching is reset; the newer request's own finish clears it again.
        if (query.normalizedSearchQuery() != q) return
        results = found
        hasSearched = true
        searchedQuery = q
    }

    /**
     * A result is opened: close the search underneath and set the reopen flag.
     */
    fun onOpenResult() {
        // isPresented drops but the query and results stay, so the sheet reappears with the same
        // results on return.
        isPresented = false
        reopenOnReturn = true
    }

    /**
     * The destination is back on top: honor the one-shot flag and present the search
     * again.
     */
    fun onReturnedOnTop() {
        // One-shot: without the reset, every later return would reopen the sheet, even after
        // dismiss.
        if (reopenOnReturn) {
            reopenOnReturn = false
            isPresented = true
        }
    }

    companion object {
        /**
         * Only query, isPresented and reopenOnReturn survive a restore; results, hasSearched and
         * searchedQuery start empty, so pendingQuery returns the saved query again and it is
         * searched anew.
         */
        val Saver: Saver<ServiceSearchState, Any> = listSaver(
            save = { listOf(it.query, it.isPresented, it.reopenOnReturn) },
            restore = { saved ->
                ServiceSearchState(
                    query = saved[0] as String,
                    isPresented = saved[1] as Boolean,
                    reopenOnReturn = saved[2] as Boolean,
                )
            },
        )
    }
}
