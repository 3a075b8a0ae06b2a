/*
 * UI tests for the suppliers screen: listing archived entries, adding a supplier with a photo,
 * editing, archiving and refusing a nameless supplier. showSuppliers shows the screen and waits
 * until the list has loaded. button and field then find the sheet's controls by content
 * description and by position among the editable fields. The photo test answers the image picker
 * through ActivityResultHook, and clearHook resets it after every test. Results are read from
 * backend.state.suppliers.
 */
package it.selvitro.ncc.ui

import android.net.Uri
import androidx.activity.compose.ActivityResultHook
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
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
class SuppliersScreenTest : DispatchScreensTestBase() {
    @After
    fun clearHook() { ActivityResultHook.answer = null }

    private fun ComposeUiTest.showSuppliers() {
        show { SuppliersScreen(api = api, onBack = {}, contentPadding = PaddingValues()) }
        waitForText("Amalfi Transfer")
    }

    /** The sheet's button: its title is its description (the header's + button may share it, the sheet comes last). */
    private fun ComposeUiTest.button(title: String) = onAllNodes(hasContentDescription(title) and hasClickAction()).onLast()

    /** The form's text fields in order: nome, referente, telefono, email, IBAN, termini, note. */
    private fun ComposeUiTest.field(i: Int) = onAllNodes(hasSetTextAction())[i]

    @Test
    fun listsArchivedSuppliersToo() = runComposeUiTest {
        showSuppliers()
        waitForText("Taxi Sorrento Coop")
        waitForText("archiviato")
    }

    @Test
    fun addsASupplierWithPhoto() = runComposeUiTest {
        // Writes a real 4×4 PNG to a temp file, so the picked Uri points at image data that can be
        // decoded.
        val png = File.createTempFile("logo", ".png").apply { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", this) }
        // The hook returns this Uri as the picker's result.
        ActivityResultHook.answer = { Uri.fromFile(png) }
        showSuppliers()
        onNodeWithTag("suppliers-add").performClick()
        field(0).performTextInput("Positano Limousine")
        // Index 5 is the payment terms field, stored as paymentTermsDays.
        field(5).performTextInput("45")
        onNodeWithTag("supplier-photo").performClick()
        // Waits in the unmerged tree for "Cambia", which appears once a photo is attached.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Cambia"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        button("Aggiungi fornitore").performClick()
        waitForText("Fornitore aggiunto")
        val added = backend.state.suppliers.single { it.name == "Positano Limousine" }
        assertEquals(45, added.paymentTermsDays)
        // The stored URL must start with the backend's /media/ path, so the image was uploaded
        // rather than the local file Uri kept.
        assertTrue(added.photoUrl!!.startsWith(backend.baseUrl + "/media/"))
    }

    @Test
    fun editsASupplier() = runComposeUiTest {
        showSuppliers()
        onNodeWithText("Amalfi Transfer").performClick()
        // Index 1 is the contact field, stored as contact.
        field(1).performTextReplacement("Rosa Amato")
        button("Salva").performClick()
        waitForText("Fornitore aggiornato")
        assertEquals("Rosa Amato", backend.state.suppliers.first { it.id == "sup-1" }.contact)
    }

    @Test
    fun archivesASupplier() = runComposeUiTest {
        showSuppliers()
        onNodeWithText("Hotel Excelsior Vittoria").performClick()
        // Scrolls the archived toggle into view before clicking, then saves through the sheet's
        // button.
        onNodeWithText("Archiviato").performScrollTo().performClick()
        button("Salva").performClick()
        waitForText("Fornitore aggiornato")
        assertTrue(backend.state.suppliers.first { it.id == "sup-2" }.archived)
    }

    @Test
    fun aSupplierWithoutNameIsRefused() = runComposeUiTest {
        showSuppliers()
        onNodeWithTag("suppliers-add").performClick()
        field(1).performTextInput("Solo referente")
        // A name of only spaces counts as missing, so the add button stays disabled and the
        // supplier count stays at three.
        field(0).performTextInput("   ")
        button("Aggiungi fornitore").assertIsNotEnabled()
        assertEquals(3, backend.state.suppliers.size)
    }
}
