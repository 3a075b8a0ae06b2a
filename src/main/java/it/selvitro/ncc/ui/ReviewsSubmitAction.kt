/*
 * Adapts reviewsScreenSubmit to the (ReviewCard, String) -> String shape that
 * ReviewCardSubmitAction takes, capturing the api and the screen's state holders, including the
 * toast.
 */
package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.ReviewCard
import it.selvitro.ncc.data.ReviewsSummary

private class ReviewsSubmitAction(
    private val api: NccApi,
    private val reviews: MutableState<List<ReviewCard>>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val summary: MutableState<ReviewsSummary>,
    private val toast: MutableState<BkToastData>,
) : suspend (ReviewCard, String) -> String {
    /**
     * The result passes straight through, and reviewRowSend reads a non-blank value as an error
     * message and a blank one as success.
     */
    override suspend fun invoke(card: ReviewCard, message: String): String =
        reviewsScreenSubmit(
            api = api,
            reviews = reviews,
            isLoading = isLoading,
            errorMessage = errorMessage,
            summary = summary,
            toast = toast,
            card = card,
            message = message,
        )
}
