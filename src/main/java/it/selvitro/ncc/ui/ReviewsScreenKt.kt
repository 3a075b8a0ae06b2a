package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Reviews
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.ReviewCard
import it.selvitro.ncc.data.ReviewsSummary
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccErrorState

/**
 * Loads the reviews and their summary into state.
 * @return whether the load succeeded (so the caller can pick its toast).
 */
private suspend fun loadReviews(
    api: NccApi,
    reviews: MutableState<List<ReviewCard>>,
    summary: MutableState<ReviewsSummary>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
): Boolean {
    // The spinner shows only on a first load; a refresh keeps the current list on screen while it
    // runs.
    loading.value = reviews.value.isEmpty()
    error.value = null
    val result = runCatching { api.getReviews() }
    if (result.isSuccess) {
        val response = result.getOrThrow()
        reviews.value = response.reviews
        summary.value = response.summary
    }
    // Reviews already on screen stay; the error is shown only when there is nothing to show.
    val failure = result.exceptionOrNull()
    if (failure != null && reviews.value.isEmpty()) {
        error.value = failure.message ?: "Errore di caricamento."
    }
    // Cleared whether or not the call failed, so the spinner never sticks.
    loading.value = false
    return result.isSuccess
}

/**
 * Sends the trimmed reply, then reloads the reviews. Returns an error string to surface
 * in the card, else null. The reply and the reload share one try.
 */
private suspend fun submitReply(
    api: NccApi,
    reviews: MutableState<List<ReviewCard>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    summary: MutableState<ReviewsSummary>,
    toast: MutableState<BkToastData?>,
    card: ReviewCard,
    text: String
): String? {
    try {
        api.replyToReview(card.id, text.trim())
        // loadReviews catches its own failures, so a failed reload gives the amber toast rather
        // than an error string; the reply has already been sent by then.
        val published = loadReviews(api, reviews, summary, loading, error)
        toast.value = if (published) BkToastData("Risposta pubblicata", BkChipTone.Ok) else BkToastData("Risposta inviata — tira giù per aggiornare", BkChipTone.Amber)
        return null
    } catch (e: Exception) {
        // Reached when the reply call throws; the returned text is shown in the card instead of a
        // toast.
        return reviewReplyErrorMessage(e.message)
    }
}

/**
 * List item showing a spinner while loading, the error with a retry, the empty state,
 * or the reviews with their summary.
 */
@Composable
private fun LazyItemScope.ReviewsItem(
    api: NccApi,
    reviews: MutableState<List<ReviewCard>>,
    summary: MutableState<ReviewsSummary>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    toast: MutableState<BkToastData?>
) {
    // Read once so the null check and the message shown use the same value.
    val messageFromState = error.value
    // Order matters: loading wins over error, and error wins over the empty state.
    if (loading.value) {
        Box(
            Modifier.fillMaxWidth().padding(top = 60.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = BkColor.Azure, strokeWidth = 2.dp)
        }
    } else if (messageFromState != null) {
        // Keyed on api only; the lambda reads the state holders through .value at call time, so it
        // sees current values.
        val retry: suspend () -> Unit = remember(api) {
            { loadReviews(api, reviews, summary, loading, error) }
        }
        NccErrorState(
            "Impossibile caricare",
            messageFromState,
            retry,
            Modifier.padding(top = 24.dp)
        )
    } else if (reviews.value.isEmpty()) {
        NccEmptyState(
            Icons.Outlined.Reviews,
            "Nessuna recensione ancora",
            Modifier.padding(top = 24.dp),
            "Quando un ospite ti recensirà, la troverai qui e potrai rispondere pubblicamente."
        )
    } else {
        val onReply: suspend (ReviewCard, String) -> String? = remember(api) {
            { card, text -> submitReply(api, reviews, loading, error, summary, toast, card, text) }
        }
        ReviewsBody(reviews.value, summary.value, onReply)
    }
}
