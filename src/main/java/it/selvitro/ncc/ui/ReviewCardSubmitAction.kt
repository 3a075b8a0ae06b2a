/*
 * Binds one review card to a two-argument submit callback, giving each row a message-only sender.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.ReviewCard

private class ReviewCardSubmitAction(
    private val onSubmit: suspend (ReviewCard, String) -> String,
    private val review: ReviewCard,
) : suspend (String) -> String {
    override suspend fun invoke(message: String): String = onSubmit(review, message)
}
