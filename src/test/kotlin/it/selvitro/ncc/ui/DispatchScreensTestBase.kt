package it.selvitro.ncc.ui

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import it.selvitro.ncc.data.AuthStore
import it.selvitro.ncc.data.DispatchGrouping
import it.selvitro.ncc.data.DispatchPackage
import it.selvitro.ncc.data.EncryptedSessionStore
import it.selvitro.ncc.data.NccApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import stubs.backend.NccBackend
import java.net.URI

/** The backend stand-in started in-process and the seeded operator signed in through AuthStore. */
@OptIn(ExperimentalTestApi::class)
abstract class DispatchScreensTestBase {
    lateinit var backend: NccBackend
    lateinit var auth: AuthStore
    lateinit var api: NccApi

    @Before
    fun startBackend() {
        backend = NccBackend.start()
        System.setProperty("ncc.server", backend.baseUrl)
        auth = AuthStore(EncryptedSessionStore(RuntimeEnvironment.getApplication()))
        runBlocking { auth.login("operatore@ncc.test", "Ncc2026!") }
        api = NccApi(auth)
    }

    /** Starts the stopped stand-in again on its port, fresh from the seed, and signs the operator in anew. */
    fun restartBackend() {
        backend = NccBackend.start(URI(backend.baseUrl).port)
        runBlocking { auth.login("operatore@ncc.test", "Ncc2026!") }
    }

    @After
    fun stopBackend() {
        runCatching { backend.stop() }
        System.clearProperty("ncc.server")
    }

    /**
     * Stands in for the library's runComposeUiTest in the subclasses: the screens' effects run on a
     * StandardTestDispatcher, so a load resumes from Dispatchers.IO on the UI thread as on a device.
     * The default unconfined one resumed it on the IO thread, and under load the screen now and
     * then missed the state written there (30 s waits for data the backend had already sent).
     */
    fun runComposeUiTest(block: suspend ComposeUiTest.() -> Unit) =
        androidx.compose.ui.test.runComposeUiTest(effectContext = StandardTestDispatcher(), block = block)

    /** The open package with [id] as the board groups it. */
    fun boardPackage(id: String): DispatchPackage = runBlocking { api.dispatch() }
        .let { DispatchGrouping.board(it.open, it.packages) }.first { it.id == id }

    /** setContent with the Android locals the screens read (StatusBarIcons reads LocalView). */
    fun ComposeUiTest.show(content: @Composable () -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        setContent { CompositionLocalProvider(LocalContext provides app, LocalView provides View(app), content = content) }
    }

    /** Finders on the unmerged tree: button and card texts are inner nodes of their clickables. */
    fun ComposeUiTest.node(matcher: SemanticsMatcher) = onNode(matcher, useUnmergedTree = true)
    fun ComposeUiTest.nodes(matcher: SemanticsMatcher) = onAllNodes(matcher, useUnmergedTree = true)

    fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) = try {
        waitUntil(timeoutMillis = 30_000) { nodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("'$text' not shown:\n" + onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE), e)
    }
}
