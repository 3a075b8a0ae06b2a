/*
 * Checks the public profile form: saving the business name and bio, and writing a changed login
 * email only after a confirmation dialog. The helper waits for the bio field as the sign that the
 * form has loaded. Results are read back through the API or straight from the backend state.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isDialog
import it.selvitro.ncc.data.publicProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PublicProfileScreenTest : DispatchScreensTestBase() {
    private fun ComposeUiTest.showPublicProfile() {
        show { PublicProfileScreen(api = api, onBack = {}, contentPadding = PaddingValues()) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("profile-bio").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun savesThePublicProfile() = runComposeUiTest {
        showPublicProfile()
        onNodeWithTag("profile-business-name").performTextReplacement("Esposito Transfer")
        onNodeWithTag("profile-bio").performTextReplacement("Tour in Costiera.")
        onNodeWithText("Salva").performClick()
        waitForText("Profilo salvato.")
        val saved = runBlocking { api.publicProfile() }
        assertEquals("Esposito Transfer" to "Tour in Costiera.", saved.businessName to saved.bio)
        // The NCC number was not edited, so it keeps its seeded value through the save.
        assertEquals("NCC-SOR-0421", saved.nccAuthNumber)
    }

    @Test
    fun aNewLoginEmailIsSavedOnlyAfterConfirming() = runComposeUiTest {
        showPublicProfile()
        onNodeWithTag("profile-email").performTextReplacement("nuova@ncc.test")
        onNodeWithText("Salva").performClick()
        // Saving with a different email opens a dialog instead of writing it. While the dialog is
        // open, the backend still holds the old address.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("operatore@ncc.test", backend.state.profile.email)
        onNodeWithText("Conferma").performClick()
        // Only the "Conferma" click writes the new email.
        waitUntil(timeoutMillis = 10_000) { backend.state.profile.email == "nuova@ncc.test" }
    }
}
