package it.selvitro.ncc.ui

import kotlinx.coroutines.test.StandardTestDispatcher
import android.net.Uri
import androidx.activity.compose.ActivityResultHook
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import it.selvitro.ncc.data.AuthStore
import it.selvitro.ncc.data.EncryptedSessionStore
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.publicProfile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.NccBackend
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import javax.imageio.ImageIO

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChangePasswordScreenTest {
    private lateinit var backend: NccBackend
    private lateinit var auth: AuthStore
    private lateinit var api: NccApi

    @Before
    fun setUp() {
        backend = NccBackend.start()
        System.setProperty("ncc.server", backend.baseUrl)
        auth = AuthStore(EncryptedSessionStore(RuntimeEnvironment.getApplication()))
        runBlocking { auth.login("operatore@ncc.test", "Ncc2026!") }
        api = NccApi(auth)
    }

    @After
    fun tearDown() {
        ActivityResultHook.answer = null
        runCatching { backend.stop() }
        System.clearProperty("ncc.server")
    }

    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.changePassword(current: String, next: String, onBack: () -> Unit = {}) {
        setScreen { ChangePasswordScreen(api = api, onBack = onBack, contentPadding = PaddingValues()) }
        onNodeWithTag("password-current").performTextInput(current)
        onNodeWithTag("password-new").performTextInput(next)
        onNodeWithTag("password-save").performClick()
    }

    @Test
    fun changesThePasswordAndGoesBack() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        var back = 0
        changePassword("Ncc2026!", "NuovaPass2027", onBack = { back++ })
        waitUntil(timeoutMillis = 10_000) { back == 1 }
        assertEquals("NuovaPass2027", backend.state.accounts.single().password)
    }

    @Test
    fun aWrongCurrentPasswordShowsTheServerMessage() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        changePassword("sbagliata", "NuovaPass2027")
        waitFor("La password attuale non è corretta.")
        assertEquals("Ncc2026!", backend.state.accounts.single().password)
    }
}
