/*
 * Wraps reviewsScreenLoad as a no-argument suspend function by capturing the api and the reviews,
 * loading, error and summary state holders.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.ReviewCard
import it.selvitro.ncc.data.ReviewsSummary

private class ReviewsLoadAction(
    private val reviews: MutableState<List<ReviewCard>>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val api: NccApi,
    private val summary: MutableState<ReviewsSummary>,
) : suspend () -> Unit {
    /**
     * Every call passes the same captured holders, so repeated loads update the same state.
     */
    override suspend fun invoke() {
        reviewsScreenLoad(
            reviews = reviews,
            isLoading = isLoading,
            errorMessage = errorMessage,
            api = api,
            summary = summary,
        )
    }
}
