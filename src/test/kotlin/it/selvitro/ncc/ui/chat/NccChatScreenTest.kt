/*
 * Drives NccChatScreen through Compose UI tests under Robolectric and checks both what it shows
 * and what ends up in backend.state. Every test calls chat first, which composes the screen with
 * one remembered ChatClient over the base class's api calls. openSupport and send then act on the
 * screen by visible text, content description and the set-text action. Test code reads and edits
 * backend.state inside synchronized(backend.state). The objects it gets back are the live ones, so
 * changing them changes what the screen's next request sees.
 */
package it.selvitro.ncc.ui.chat

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import it.selvitro.core.chat.ChatClient
import it.selvitro.core.model.ChatMessageCard
import it.selvitro.ncc.design.LocalNccLayout
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.ui.DispatchScreensTestBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.ChatThread

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class NccChatScreenTest : DispatchScreensTestBase() {

    /**
     * Each call makes a new client over three api function references: thread list, messages and
     * send. chat wraps it in remember, so recomposition keeps the same client.
     */
    private fun client() = ChatClient(api::chatThreads, api::chatMessages, api::chatSend)

    /**
     * active is a lambda, not a value: it is called inside the composed content, so when it reads
     * a mutableStateOf the screen recomposes with the new flag. Compact opens a thread in a sheet
     * over the list, Wide beside it.
     */
    private fun ComposeUiTest.chat(layout: NccLayoutClass = NccLayoutClass.Compact, active: () -> Boolean = { true }) = show {
        CompositionLocalProvider(LocalNccLayout provides layout) {
            NccChatScreen(client = remember { client() }, active = active(), padding = PaddingValues())
        }
    }

    private fun thread(id: String) = synchronized(backend.state) { backend.state.threads.first { it.id == id } }

    /** Opens th-1 through its row and waits for its first message. */
    private fun ComposeUiTest.openSupport() {
        waitForText("Grazie, avviso l'autista.")
        node(hasText("Grazie, avviso l'autista.")).performClick()
        waitForText("Buongiorno, il volo AZ1281", substring = true)
    }

    private fun ComposeUiTest.send(text: String) {
        // The list has no text field, since a closed thread shows zero set-text nodes. With a
        // thread open, the only match is the composer.
        node(hasSetTextAction()).performTextInput(text)
        node(hasContentDescription("Invia")).performClick()
    }

    @Test
    fun listShowsThreadsAndContactsAndReloadsWhenActiveAgain() = runComposeUiTest {
        var active by mutableStateOf(true)
        chat { active }
        waitForText("Sono in aeroporto, parcheggio P2.")
        waitForText("Giulia Romano")
        active = false
        synchronized(backend.state) { thread("th-1").messages += ChatMessageCard("m-9", "support", "Assistenza SelviTro", "Volo atterrato.", "2099-01-01T00:00:00Z", false) }
        // Without this pause both assignments could land before the next frame, and the screen
        // would never see active turn false. The idle wait lets it compose the false state, so the
        // later true is a real change that triggers the reload.
        waitForIdle()
        active = true
        waitForText("Volo atterrato.")
    }

    @Test
    fun threadOpensInASheetOnPhonesAndIsMarkedRead() = runComposeUiTest {
        chat()
        waitForText("Sono in aeroporto, parcheggio P2.")
        node(hasText("Sono in aeroporto, parcheggio P2.")).performClick()
        // Two matches mean the sheet is open: the text shows once as the list row's preview and
        // once as a message in the thread above it.
        waitUntil(timeoutMillis = 10_000) { nodes(hasText("Sono in aeroporto, parcheggio P2.")).fetchSemanticsNodes().size == 2 }
        // Opening the thread must have cleared its unread flag on the backend.
        assertEquals(false, thread("th-2").unread)
        node(hasContentDescription("Indietro")).performClick()
        waitUntil(timeoutMillis = 10_000) { nodes(hasContentDescription("Indietro")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun threadOpensBesideTheListOnWideLayouts() = runComposeUiTest {
        chat(NccLayoutClass.Wide)
        openSupport()
        node(hasText("Giulia Romano")).assertExists()
        assertEquals(0, nodes(hasContentDescription("Indietro")).fetchSemanticsNodes().size)
    }

    @Test
    fun messageIsSentIntoAnExistingThread() = runComposeUiTest {
        chat()
        openSupport()
        // The text has spaces on both sides, so the stored body must come back trimmed.
        send("  Arrivo alle 10.  ")
        waitForText("Arrivo alle 10.")
        assertEquals("Arrivo alle 10.", thread("th-1").messages.last().body)
    }

    @Test
    fun messageToAContactStartsANewThread() = runComposeUiTest {
        chat()
        waitForText("Giulia Romano")
        node(hasText("Giulia Romano")).performClick()
        waitUntil(timeoutMillis = 10_000) { nodes(hasContentDescription("Invia")).fetchSemanticsNodes().isNotEmpty() }
        send("Domani alle 8 a Capodichino.")
        waitForText("Domani alle 8 a Capodichino.")
        // single fails unless exactly one thread carries the contact's id, so this also proves
        // that sending created one thread, not two.
        val started = synchronized(backend.state) { backend.state.threads.single { it.contactId == "driver:op-1:drv-3" } }
        assertEquals(listOf("Domani alle 8 a Capodichino."), started.messages.map { it.body })
    }

    @Test
    fun emptyMessageIsNotSent() = runComposeUiTest {
        chat()
        openSupport()
        send("   ")
        waitForIdle()
        assertEquals(2, thread("th-1").messages.size)
    }

    @Test
    fun sendErrorShowsTheServerMessage() = runComposeUiTest {
        chat()
        openSupport()
        // The thread is closed only on the backend, after it opened, so the composer still shows
        // and the refusal can only come from the send request.
        synchronized(backend.state) { thread("th-1").closed = true }
        send("Ci sei?")
        waitForText("La conversazione è chiusa.")
        assertEquals(2, thread("th-1").messages.size)
    }

    @Test
    fun closedThreadShowsTheNoticeInsteadOfTheField() = runComposeUiTest {
        chat()
        waitForText("Grazie, l'abbiamo già assegnata.")
        node(hasText("Grazie, l'abbiamo già assegnata.")).performClick()
        waitForText("Chat chiusa 24 ore dopo la corsa")
        assertEquals(0, nodes(hasSetTextAction()).fetchSemanticsNodes().size)
    }

    @Test
    fun listLoadErrorShowsItsMessage() = runComposeUiTest {
        backend.stop()
        chat()
        waitForText("Nessuna connessione. Controlla la rete e riprova.")
    }

    @Test
    fun threadAndContactKeysNeverCollide() = runComposeUiTest {
        // A thread whose id equals a contact's id: the prefixed keys keep both rows in one list.
        synchronized(backend.state) { backend.state.threads += ChatThread("driver:op-1:drv-3", "driver", "Turno di notte") }
        // Both rows must appear, although this thread's id equals the id of the contact Giulia
        // Romano, whom the contact test writes to.
        chat()
        waitForText("Turno di notte")
        waitForText("Giulia Romano")
    }
}
