/*
 * Drives SignupWizardScreen step by step under Robolectric. Fields are found by the test tags
 * signup-<key>, and signup-next moves the wizard on. The tests check what reached
 * backend.state.onboardings, the server's error text and when onBack runs. Android's back is
 * simulated with a composition-local OnBackPressedDispatcherOwner whose dispatcher the test holds
 * in back, so a press reaches whatever callback the wizard added to it.
 */
package it.selvitro.ncc.ui.signup

import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.compose.LocalLifecycleOwner
import it.selvitro.ncc.ui.DispatchScreensTestBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SignupWizardScreenTest : DispatchScreensTestBase() {
    /** Android's back as the activity dispatches it. */
    private val back = OnBackPressedDispatcher()

    /**
     * The owner is built during composition so it can hand over the composition's own lifecycle.
     * Its dispatcher has no fallback, so a press that no enabled callback takes does nothing.
     */
    private fun ComposeUiTest.showWizard(onBack: () -> Unit) = show {
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        val owner = object : OnBackPressedDispatcherOwner {
            override val onBackPressedDispatcher = back
            override val lifecycle = lifecycle
        }
        CompositionLocalProvider(LocalOnBackPressedDispatcherOwner provides owner) { SignupWizardScreen(onBack) }
    }

    @Test
    fun theWizardSendsTheOnboardingAndShowsTheResult() = runComposeUiTest {
        var backed = false
        showWizard(onBack = { backed = true })
        val account = listOf("first_name" to "Anna", "last_name" to "Rossi", "email" to "anna@ncc.test", "phone" to "3331234567")
        account.forEach { (key, value) -> node(hasTestTag("signup-$key")).performTextInput(value) }
        // A required field left empty keeps the wizard on its step.
        node(hasTestTag("signup-next")).assertIsNotEnabled()
        node(hasTestTag("signup-password")).performTextInput("Segreta2026")
        node(hasTestTag("signup-next")).performScrollTo().performClick()
        listOf("business_name" to "Rossi NCC", "vat_number" to "01234567890", "street" to "Via Roma 1", "zip" to "84011", "city" to "Amalfi", "province" to "SA")
            .forEach { (key, value) -> node(hasTestTag("signup-$key")).performScrollTo().performTextInput(value) }
        node(hasTestTag("signup-next")).performScrollTo().performClick()
        // Berlina is the label on screen; the submitted body carries it as sedan, as checked
        // below.
        node(hasText("Berlina")).performClick()
        // A vehicle alone is not enough, because the terms box is still unticked.
        node(hasTestTag("signup-next")).assertIsNotEnabled()
        node(hasText("Accetto i termini e le condizioni del servizio")).performClick()
        node(hasTestTag("signup-next")).assertIsEnabled().performClick()
        waitForText("Richiesta inviata", substring = true)
        // single also proves the wizard submitted exactly once.
        val sent = backend.state.onboardings.single()
        assertEquals("anna@ncc.test" to "Rossi NCC", sent.account.email to sent.company.business_name)
        assertEquals(listOf("sedan"), sent.vehicle_types)
        // The result screen's done button leaves through onBack.
        node(hasTestTag("signup-done")).performClick()
        assertEquals(true, backed)
    }

    @Test
    fun androidsBackGoesToThePreviousStepThenToTheLogin() = runComposeUiTest {
        var backed = false
        showWizard(onBack = { backed = true })
        // A one-digit phone is accepted on this step; otherwise the wait below would time out.
        listOf("first_name" to "Anna", "last_name" to "Rossi", "email" to "anna@ncc.test", "phone" to "1", "password" to "Segreta2026")
            .forEach { (key, value) -> node(hasTestTag("signup-$key")).performTextInput(value) }
        node(hasTestTag("signup-next")).performScrollTo().performClick()
        waitUntil { nodes(hasTestTag("signup-business_name")).fetchSemanticsNodes().isNotEmpty() }
        // runOnIdle presses back on the UI thread once composition has settled, so the second
        // step's back callback is already in place.
        runOnIdle { back.onBackPressed() }
        // Anna on screen again means step one came back with its values kept.
        waitForText("Anna")
        assertEquals(false, backed)
        // On the first step, back leaves the wizard through onBack.
        runOnIdle { back.onBackPressed() }
        assertEquals(true, backed)
    }

    @Test
    fun aRefusedOnboardingShowsTheServerMessage() = runComposeUiTest {
        showWizard(onBack = {})
        // Every other check of the backend's onboard route passes here: the email has an @, the
        // password has at least eight characters and the terms get ticked. That leaves only its
        // 409 for an address already among accounts or onboardings.
        listOf("first_name" to "A", "last_name" to "B", "email" to "operatore@ncc.test", "phone" to "1", "password" to "Segreta2026")
            .forEach { (key, value) -> node(hasTestTag("signup-$key")).performTextInput(value) }
        node(hasTestTag("signup-next")).performScrollTo().performClick()
        listOf("business_name", "vat_number", "street", "zip", "city", "province")
            .forEach { node(hasTestTag("signup-$it")).performScrollTo().performTextInput("x") }
        node(hasTestTag("signup-next")).performScrollTo().performClick()
        node(hasText("Minivan")).performClick()
        node(hasText("Accetto i termini e le condizioni del servizio")).performClick()
        node(hasTestTag("signup-next")).performClick()
        waitForText("Email già registrata.")
    }
}
