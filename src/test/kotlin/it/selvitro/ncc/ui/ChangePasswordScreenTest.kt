/*
 * Types the current and new password into the change-password screen and saves, then checks the
 * single account stored by the backend. A correct current password changes it and calls onBack. A
 * wrong one leaves it as it was and shows the server's message.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChangePasswordScreenTest : DispatchScreensTestBase() {
    /**
     * Fields are filled in order and saved at once; onBack is counted by the caller to know the
     * save completed.
     */
    private fun ComposeUiTest.changePassword(current: String, next: String, onBack: () -> Unit = {}) {
        show { ChangePasswordScreen(api = api, onBack = onBack, contentPadding = PaddingValues()) }
        onNodeWithTag("password-current").performTextInput(current)
        onNodeWithTag("password-new").performTextInput(next)
        onNodeWithTag("password-save").performClick()
    }

    @Test
    fun changesThePasswordAndGoesBack() = runComposeUiTest {
        var back = 0
        changePassword("Ncc2026!", "NuovaPass2027", onBack = { back++ })
        waitUntil(timeoutMillis = 10_000) { back == 1 }
        // The backend holds exactly one account, whose password must now be the new one.
        assertEquals("NuovaPass2027", backend.state.accounts.single().password)
    }

    @Test
    fun aWrongCurrentPasswordShowsTheServerMessage() = runComposeUiTest {
        changePassword("sbagliata", "NuovaPass2027")
        waitForText("La password attuale non è corretta.")
        // The old password is still in place after the refused change.
        assertEquals("Ncc2026!", backend.state.accounts.single().password)
    }
}
