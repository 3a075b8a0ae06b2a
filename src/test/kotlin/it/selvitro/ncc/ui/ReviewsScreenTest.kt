/*
 * Tests the reviews screen. typeReply shows the screen, waits for the review list to load and
 * types into the first text field on screen. Each UI test then either posts that reply or checks
 * that the post button stays disabled, and reads the result from the backend's stored reviews. The
 * last test calls reviewReplyValid directly to fix its length bounds.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ReviewsScreenTest : DispatchScreensTestBase() {
    private fun ComposeUiTest.typeReply(text: String) {
        show { ReviewsScreen(api = api, onBack = {}, contentPadding = PaddingValues()) }
        waitForText("Emma Schneider")
        // Index 0 is the first editable field on screen, so the reply goes to the review listed
        // first.
        onAllNodes(hasSetTextAction())[0].performTextInput(text)
    }

    @Test
    fun repliesToAReview() = runComposeUiTest {
        typeReply("Grazie, a presto!")
        onAllNodes(hasContentDescription("Pubblica risposta"))[0].performClick()
        waitForText("Risposta pubblicata")
        // single fails unless exactly one stored review holds this reply text. That review must
        // then report canReply false, so a review can be answered only once.
        assertEquals(false, backend.state.reviews.single { it.reply == "Grazie, a presto!" }.canReply)
    }

    @Test
    fun aReplyTooShortCannotBeSent() = runComposeUiTest {
        typeReply(" a ")
        onAllNodes(hasContentDescription("Pubblica risposta"))[0].assertIsNotEnabled()
        // Expecting exactly one stored reply shows that the refused text was not posted on top of
        // the replies already there.
        assertEquals(1, backend.state.reviews.count { it.reply != null })
    }

    @Test
    fun replyValidityCountsTrimmedCharacters() {
        // The bounds traced by these cases: " a " trims to one character and fails, "ok" has two
        // and passes, 1000 characters pass and 1001 fail.
        assertEquals(false, reviewReplyValid(" a "))
        assertEquals(true, reviewReplyValid("ok"))
        assertEquals(true, reviewReplyValid("x".repeat(1000)))
        assertEquals(false, reviewReplyValid("x".repeat(1001)))
    }
}
