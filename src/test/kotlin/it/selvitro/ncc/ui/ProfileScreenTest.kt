/*
 * Drives the operator profile screen. The cases are recovery after a failed load, adding and
 * editing vehicles, uploading and deleting a vehicle photo through a stubbed picker, saving
 * documents, adding a driver with a PIN, and status pills. It also tests the pure document-expiry
 * helpers. Most UI tests render through showProfile, which waits for a seeded vehicle name as the
 * loaded signal, then act through tagged controls and check the backend state. The picker stub is
 * a field of ActivityResultHook that outlives a single test.
 */
package it.selvitro.ncc.ui

import android.net.Uri
import androidx.activity.compose.ActivityResultHook
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import it.selvitro.ncc.data.publicProfile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import javax.imageio.ImageIO

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest : DispatchScreensTestBase() {
    @After
    fun clearPickerAnswer() {
        // Reset after every test, so the Uri set by the photo test cannot answer a picker in a
        // later test.
        ActivityResultHook.answer = null
    }

    private fun ComposeUiTest.showProfile() {
        show { ProfileScreen(api = api, auth = auth, contentPadding = PaddingValues()) }
        waitForText("Mercedes Classe E")
    }

    @Test
    fun aRetryAfterAFailedLoadShowsTheProfile() = runComposeUiTest {
        // Stopping the backend before the first render forces the load error. restartBackend
        // brings it back, so only the "Riprova" click can make the profile appear.
        backend.stop()
        show { ProfileScreen(api = api, auth = auth, contentPadding = PaddingValues()) }
        waitForText("Impossibile caricare il profilo")
        restartBackend()
        node(hasText("Riprova")).performClick()
        waitForText("Mercedes Classe E")
    }

    @Test
    fun addsAVehicle() = runComposeUiTest {
        showProfile()
        onNodeWithTag("vehicle-add").performScrollTo().performClick()
        onNodeWithTag("vehicle-name").performTextInput("Skoda Superb")
        // The plate is typed in lower case, and the backend must hold "AB123CD", so the save path
        // upper-cases it.
        onNodeWithTag("vehicle-plate").performTextInput("ab123cd")
        onNodeWithTag("vehicle-save").performClick()
        // The sheet closes once the vehicle is saved (its name field already shows the name).
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("vehicle-save").fetchSemanticsNodes().isEmpty() }
        waitForText("Skoda Superb")
        assertEquals("AB123CD", backend.state.vehicles.single { it.name == "Skoda Superb" }.plate)
    }

    @Test
    fun aVehicleYearOutOfRangeIsRefusedAndTheUntouchedFieldsStay() = runComposeUiTest {
        showProfile()
        onNodeWithText("Mercedes Classe V").performScrollTo().performClick()
        // 2031 disables save, while 2024 is accepted. Only the year is edited, so the check below
        // proves insuranceExpiry keeps its seeded 2027-09-30 after the partial edit.
        onNodeWithTag("vehicle-year").performTextReplacement("2031")
        onNodeWithTag("vehicle-save").assertIsNotEnabled()
        onNodeWithTag("vehicle-year").performTextReplacement("2024")
        onNodeWithTag("vehicle-save").performClick()
        waitUntil(timeoutMillis = 10_000) { synchronized(backend.state) { backend.state.vehicles.single { it.id == "veh-2" }.year == 2024 } }
        assertEquals("2027-09-30", synchronized(backend.state) { backend.state.vehicles.single { it.id == "veh-2" }.insuranceExpiry })
    }

    @Test
    fun uploadsAndDeletesAVehiclePhoto() = runComposeUiTest {
        // Writes a real 4x4 PNG to a temp file, so whatever reads the picked Uri gets decodable
        // image bytes.
        val file = File.createTempFile("foto", ".png").apply { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", this) }
        // Set before rendering, so the picker launched by the screen yields this file's Uri.
        ActivityResultHook.answer = { Uri.fromFile(file) }
        showProfile()
        onNodeWithText("Fiat Ducato").performScrollTo().performClick()
        // performSemanticsAction invokes the OnClick action directly, without a touch gesture.
        onNodeWithTag("vehicle-photo-add-exterior").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("vehicle-photo-delete").fetchSemanticsNodes().isNotEmpty() }
        // Exactly one photo, of kind "exterior", must now be stored on veh-3.
        assertEquals(listOf("exterior"), backend.state.vehicles.single { it.id == "veh-3" }.photos.map { it.kind })
        onNodeWithTag("vehicle-photo-delete").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("vehicle-photo-delete").fetchSemanticsNodes().isEmpty() }
        assertTrue(backend.state.vehicles.single { it.id == "veh-3" }.photos.isEmpty())
    }

    @Test
    fun savesTheDocumentsWithTheNccNumberBlanked() = runComposeUiTest {
        showProfile()
        onNodeWithTag("documents-edit").performScrollTo().performClick()
        // Replacing with an empty string blanks the NCC number. The read-back uses orEmpty, so a
        // stored null and an empty string both pass.
        onNodeWithTag("documents-ncc-number").performTextReplacement("")
        onNodeWithTag("documents-save").performClick()
        waitForText("Documenti aggiornati.")
        assertEquals("", runBlocking { api.publicProfile() }.nccAuthNumber.orEmpty())
    }

    @Test
    fun addsADriverAndSetsItsPin() = runComposeUiTest {
        showProfile()
        onNodeWithTag("driver-add").performScrollTo().performClick()
        onNodeWithTag("driver-name").performTextInput("Anna Bianchi")
        onNodeWithTag("driver-save").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("driver-save").fetchSemanticsNodes().isEmpty() }
        // The id is taken right after the add, because PINs are stored in a map keyed by driver
        // id.
        val id = backend.state.drivers.single { it.name == "Anna Bianchi" }.id
        // Several drivers have a PIN button. The test relies on the newly added driver's button
        // being the last one.
        onAllNodesWithTag("driver-pin-button").let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo().performClick()
        // The input mixes in a letter, but the stored PIN is "12345678", so non-digits are
        // dropped.
        onNodeWithTag("driver-pin-field").performTextInput("12a345678")
        onNodeWithTag("driver-pin-save").performClick()
        waitUntil(timeoutMillis = 10_000) { backend.state.driverPins[id] != null }
        assertEquals("12345678", backend.state.driverPins[id])
    }

    @Test
    fun seededVehiclesAndDriversShowTheirStatus() = runComposeUiTest {
        showProfile()
        // Two vehicles and three drivers are available; no raw status reaches a pill.
        assertEquals(5, onAllNodes(hasText("Disponibile"), useUnmergedTree = true).fetchSemanticsNodes().size)
        assertTrue(onAllNodes(hasText("Active"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun expiryTonesFollowTheThirtyDayRule() {
        // Days until expiry map to tones: null is Muted, any negative value is Danger, 0 through
        // 29 is Amber, and 30 and up is Ok.
        assertEquals(DocExpiryTone.Muted, docExpiryTone(null))
        assertEquals(DocExpiryTone.Danger, docExpiryTone(-1))
        assertEquals(DocExpiryTone.Amber, docExpiryTone(0))
        assertEquals(DocExpiryTone.Amber, docExpiryTone(29))
        assertEquals(DocExpiryTone.Ok, docExpiryTone(30))
        // Zero days reads "Scade oggi", and any negative value reads "Scaduto".
        assertEquals("Scade oggi", expiryChipText(0))
        assertEquals("Scaduto", expiryChipText(-3))
        val today = LocalDate.of(2026, 1, 10)
        // With today as 10 Jan 2026, a second date already past (5 Jan) makes the vehicle Expired,
        // even though the first date is a year away.
        assertEquals(VehicleExpiryState.Expired, vehicleExpiryState("2027-01-01", "2026-01-05", null, today))
        // 1 Feb is 22 days ahead, which is within 30, so the result is Soon. The unparseable "bad"
        // is ignored rather than failing.
        assertEquals(VehicleExpiryState.Soon, vehicleExpiryState("2026-02-01", "bad", null, today))
        // When every date is null, blank or unparseable, the result is None.
        assertEquals(VehicleExpiryState.None, vehicleExpiryState(null, "", "x", today))
    }
}
