/*
 * Drives the clients screen against the backend started by the base class, and checks both what
 * the screen shows and what the backend stored. Each test renders through showClients, which waits
 * for a seeded client so that later clicks hit a loaded list. The form is filled by index through
 * field and submitted through button. The photo test sets the shared ActivityResultHook.answer
 * before rendering, and clearHook resets it after every test. Assertions read backend.state
 * directly, so they check what the save actually sent.
 */
package it.selvitro.ncc.ui

import android.net.Uri
import androidx.activity.compose.ActivityResultHook
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ClientsScreenTest : DispatchScreensTestBase() {
    /**
     * ActivityResultHook.answer is static and outlives the test, so it is cleared after each test
     * whether the test set it or not.
     */
    @After
    fun clearHook() { ActivityResultHook.answer = null }

    /**
     * Waiting for a seeded client's name ensures the first load has finished before any row is
     * clicked.
     */
    private fun ComposeUiTest.showClients() {
        show { ClientsScreen(api = api, onBack = {}, contentPadding = PaddingValues()) }
        waitForText("Paolo Greco")
    }

    /** The sheet's button: its title is its description (the header's + button may share it, the sheet comes last). */
    private fun ComposeUiTest.button(title: String) = onAllNodes(hasContentDescription(title) and hasClickAction()).onLast()

    /** The form's text fields in order: nome, telefono, email, note. */
    private fun ComposeUiTest.field(i: Int) = onAllNodes(hasSetTextAction())[i]

    @Test
    fun addsAClientWithPhoto() = runComposeUiTest {
        // A real 4×4 RGB PNG on disk, so the Uri handed to the screen points to a readable image.
        val png = File.createTempFile("client", ".png").apply { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", this) }
        ActivityResultHook.answer = { Uri.fromFile(png) }
        showClients()
        onNodeWithTag("clients-add").performClick()
        field(0).performTextInput("Hotel Santa Caterina")
        field(1).performTextInput("+39089871012")
        onNodeWithTag("client-photo").performClick()
        // "Cambia" shows once the photo is attached, and it is an inner node, hence the unmerged
        // tree; the save below runs only after the photo is in the form.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Cambia"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        button("Aggiungi cliente").performClick()
        waitForText("Cliente aggiunto")
        waitForText("Hotel Santa Caterina")
        val added = backend.state.clients.single { it.name == "Hotel Santa Caterina" }
        assertEquals("+39089871012", added.phone)
        // The stored URL must sit under the backend's /media/ path, so the image was uploaded
        // rather than the local file Uri kept.
        assertTrue(added.photoUrl!!.startsWith(backend.baseUrl + "/media/"))
    }

    @Test
    fun editsAClient() = runComposeUiTest {
        showClients()
        onNodeWithText("Paolo Greco").performClick()
        // Index 3 is the notes field in the order given by field.
        field(3).performTextReplacement("Classe V e seggiolino")
        button("Salva").performClick()
        waitForText("Cliente aggiornato")
        assertEquals("Classe V e seggiolino", backend.state.clients.first { it.id == "cli-1" }.notes)
    }

    @Test
    fun archivesAClient() = runComposeUiTest {
        showClients()
        onNodeWithText("Studio Legale Esposito").performClick()
        // The archive toggle can lie below the fold, so it is scrolled into view before the click.
        onNodeWithText("Archiviato").performScrollTo().performClick()
        button("Salva").performClick()
        waitForText("Cliente aggiornato")
        assertTrue(backend.state.clients.first { it.id == "cli-2" }.archived)
    }

    @Test
    fun aFailedSaveKeepsTheSheetWithTheError() = runComposeUiTest {
        showClients()
        onNodeWithText("Paolo Greco").performClick()
        // The client is deleted on the backend after the sheet opened, so the save fails; the
        // sheet must stay open with the server's error shown.
        backend.state.clients.removeIf { it.id == "cli-1" }
        button("Salva").performClick()
        waitForText("Elemento non trovato.")
        button("Salva").assertExists()
    }
}
