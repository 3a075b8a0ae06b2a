package it.selvitro.ncc.ui

import kotlinx.coroutines.test.StandardTestDispatcher
import android.net.Uri
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.activity.compose.ActivityResultHook
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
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

/** setContent with the Android locals the screens read (StatusBarIcons reads LocalView). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.setScreen(content: @Composable () -> Unit) {
    val app = RuntimeEnvironment.getApplication()
    setContent { CompositionLocalProvider(LocalContext provides app, LocalView provides View(app), content = content) }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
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

    private fun ComposeUiTest.showProfile() {
        setScreen { ProfileScreen(api = api, auth = auth, contentPadding = PaddingValues()) }
        waitFor("Mercedes Classe E")
    }

    @Test
    fun addsAVehicle() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        showProfile()
        onNodeWithTag("vehicle-add").performScrollTo().performClick()
        onNodeWithTag("vehicle-name").performTextInput("Skoda Superb")
        onNodeWithTag("vehicle-plate").performTextInput("ab123cd")
        onNodeWithTag("vehicle-save").performClick()
        // The sheet closes once the vehicle is saved (its name field already shows the name).
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("vehicle-save").fetchSemanticsNodes().isEmpty() }
        waitFor("Skoda Superb")
        assertEquals("AB123CD", backend.state.vehicles.single { it.name == "Skoda Superb" }.plate)
    }

    @Test
    fun aVehicleYearOutOfRangeIsRefusedAndTheUntouchedFieldsStay() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        showProfile()
        onNodeWithText("Mercedes Classe V").performScrollTo().performClick()
        onNodeWithTag("vehicle-year").performTextReplacement("2031")
        onNodeWithTag("vehicle-save").assertIsNotEnabled()
        onNodeWithTag("vehicle-year").performTextReplacement("2024")
        onNodeWithTag("vehicle-save").performClick()
        waitUntil(timeoutMillis = 10_000) { synchronized(backend.state) { backend.state.vehicles.single { it.id == "veh-2" }.year == 2024 } }
        assertEquals("2027-09-30", synchronized(backend.state) { backend.state.vehicles.single { it.id == "veh-2" }.insuranceExpiry })
    }

    @Test
    fun uploadsAndDeletesAVehiclePhoto() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val file = File.createTempFile("foto", ".png").apply { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", this) }
        ActivityResultHook.answer = { Uri.fromFile(file) }
        showProfile()
        onNodeWithText("Fiat Ducato").performScrollTo().performClick()
        onNodeWithTag("vehicle-photo-add-exterior").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("vehicle-photo-delete").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("exterior"), backend.state.vehicles.single { it.id == "veh-3" }.photos.map { it.kind })
        onNodeWithTag("vehicle-photo-delete").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("vehicle-photo-delete").fetchSemanticsNodes().isEmpty() }
        assertTrue(backend.state.vehicles.single { it.id == "veh-3" }.photos.isEmpty())
    }

    @Test
    fun savesTheDocumentsWithTheNccNumberBlanked() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        showProfile()
        onNodeWithTag("documents-edit").performScrollTo().performClick()
        onNodeWithTag("documents-ncc-number").performTextReplacement("")
        onNodeWithTag("documents-save").performClick()
        waitFor("Documenti aggiornati.")
        assertEquals("", runBlocking { api.publicProfile() }.nccAuthNumber.orEmpty())
    }

    @Test
    fun addsADriverAndSetsItsPin() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        showProfile()
        onNodeWithTag("driver-add").performScrollTo().performClick()
        onNodeWithTag("driver-name").performTextInput("Anna Bianchi")
        onNodeWithTag("driver-save").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("driver-save").fetchSemanticsNodes().isEmpty() }
        val id = backend.state.drivers.single { it.name == "Anna Bianchi" }.id
        onAllNodesWithTag("driver-pin-button").let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo().performClick()
        onNodeWithTag("driver-pin-field").performTextInput("12a345678")
        onNodeWithTag("driver-pin-save").performClick()
        waitUntil(timeoutMillis = 10_000) { backend.state.driverPins[id] != null }
        assertEquals("12345678", backend.state.driverPins[id])
    }

    @Test
    fun seededVehiclesAndDriversShowTheirStatus() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        showProfile()
        // Two vehicles and three drivers are available; no raw status reaches a pill.
        assertEquals(5, onAllNodes(hasText("Disponibile"), useUnmergedTree = true).fetchSemanticsNodes().size)
        assertTrue(onAllNodes(hasText("Active"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun expiryTonesFollowTheThirtyDayRule() {
        assertEquals(DocExpiryTone.Muted, docExpiryTone(null))
        assertEquals(DocExpiryTone.Danger, docExpiryTone(-1))
        assertEquals(DocExpiryTone.Amber, docExpiryTone(0))
        assertEquals(DocExpiryTone.Amber, docExpiryTone(29))
        assertEquals(DocExpiryTone.Ok, docExpiryTone(30))
        assertEquals("Scade oggi", expiryChipText(0))
        assertEquals("Scaduto", expiryChipText(-3))
        val today = LocalDate.of(2026, 1, 10)
        assertEquals(VehicleExpiryState.Expired, vehicleExpiryState("2027-01-01", "2026-01-05", null, today))
        assertEquals(VehicleExpiryState.Soon, vehicleExpiryState("2026-02-01", "bad", null, today))
        assertEquals(VehicleExpiryState.None, vehicleExpiryState(null, "", "x", today))
    }
}
