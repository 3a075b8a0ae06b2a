/*
 * Runs NCC operator sign-up as a three-step form, then shows the server's answer in place of the
 * form. Text input lives in one saveable map keyed by field name. The required list and
 * canContinue check the current step's keys in that map before the button moves on. At the last
 * step, submit builds a DriverOnboardBody from the map, the vehicle-type set and the terms flag,
 * and sends it with SignupApi.driverOnboard. A non-null result switches the screen to the outcome
 * view, and from then on back always leaves to the login.
 */
package it.selvitro.ncc.ui.signup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.DriverOnboardBody
import it.selvitro.ncc.data.DriverOnboardResponse
import it.selvitro.ncc.data.SignupApi
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccCheckboxRow
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccStepper
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.NccTextField
import it.selvitro.ncc.design.nccTextStyle
import kotlinx.coroutines.launch

/**
 * Stepper labels, one per value of step (0, 1 and 2).
 */
private val STEPS = listOf("Account", "Azienda", "Veicoli")

/** Vehicle types offered at sign-up: wire value to label. */
private val SIGNUP_VEHICLE_TYPES = listOf("sedan" to "Berlina", "minivan" to "Minivan")

/**
 * Registrazione dell'operatore NCC in tre passi (account, azienda, veicoli e termini), inviata con
 * [SignupApi.driverOnboard]; termina sull'esito. Indietro torna al passo precedente, poi al login.
 */
@Composable
fun SignupWizardScreen(onBack: () -> Unit) {
    // One client per composition of this screen.
    val api = remember { SignupApi() }
    val scope = rememberCoroutineScope()
    // step and fields survive activity recreation through rememberSaveable. vehicleTypes,
    // termsAccepted, errors and result use plain remember. After a recreation, the user is still
    // on the same step with the same text, but the checkboxes are cleared.
    var step by rememberSaveable { mutableStateOf(0) }
    val fields = rememberSaveable { mutableStateOf(mapOf<String, String>()) }
    var vehicleTypes by remember { mutableStateOf(setOf<String>()) }
    var termsAccepted by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<DriverOnboardResponse?>(null) }
    // A field never typed into reads as an empty string.
    fun value(key: String) = fields.value[key].orEmpty()

    // Each keystroke replaces the map with a new one. That new value is what the state notices,
    // and it triggers recomposition and the canContinue check. The test tag is "signup-" followed
    // by the key.
    @Composable
    fun field(key: String, label: String, keyboard: KeyboardType = KeyboardType.Text) = NccTextField(
        label = label,
        value = value(key),
        onValueChange = { fields.value = fields.value + (key to it) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        testTag = "signup-$key",
    )

    // Required keys for steps 0 and 1, indexed by step. Step 2 has its own rule in canContinue.
    val required = listOf(
        listOf("first_name", "last_name", "email", "phone", "password"),
        listOf("business_name", "vat_number", "street", "zip", "city", "province"),
    )
    // Steps 0 and 1 need every required value non-blank, so a field holding only spaces blocks
    // Avanti. Step 2 needs the terms accepted, at least one vehicle type and no request already in
    // flight.
    val canContinue = when (step) {
        0, 1 -> required[step].all { value(it).isNotBlank() }
        else -> termsAccepted && vehicleTypes.isNotEmpty() && !isLoading
    }

    // Clears the previous error and sets isLoading before launching. The finally block resets
    // isLoading on both success and failure, so the button is usable again after an error.
    fun submit() {
        errorMessage = null
        isLoading = true
        scope.launch {
            try {
                // Every value is trimmed except the password, which is sent exactly as typed. The
                // set of vehicle types goes out as a list.
                result = api.driverOnboard(
                    DriverOnboardBody(
                        account = DriverOnboardBody.Account(
                            value("first_name").trim(), value("last_name").trim(), value("email").trim(),
                            value("phone").trim(), value("password"),
                        ),
                        company = DriverOnboardBody.Company(
                            value("business_name").trim(), value("vat_number").trim(), value("street").trim(),
                            value("zip").trim(), value("city").trim(), value("province").trim(),
                        ),
                        terms_accepted = termsAccepted,
                        vehicle_types = vehicleTypes.toList(),
                    ),
                )
            } catch (e: Exception) {
                // Any failure becomes a message under the form, with a fixed fallback when the
                // exception has none. The form and its values stay as they were for a retry.
                errorMessage = e.message ?: "Registrazione non riuscita. Riprova."
            } finally {
                isLoading = false
            }
        }
    }

    // Android's back goes where the header arrow goes: the previous step, then the login.
    BackHandler { if (step > 0 && result == null) step-- else onBack() }
    // imePadding with vertical scrolling keeps the lower fields and the button reachable when the
    // keyboard is open.
    Column(
        Modifier.fillMaxSize().background(BkColor.screen).windowInsetsPadding(WindowInsets.systemBars).imePadding()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Same rule as the BackHandler: step back while the form is showing, otherwise leave. Once
        // a result exists, back always returns to the login.
        NccPushHeader(title = "Iscriviti come operatore NCC", onBack = { if (step > 0 && result == null) step-- else onBack() })
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Copied into a local val so the null check below smart-casts.
            val done = result
            if (done != null) {
                // Only approved == true counts as approved. Both false and null show the "request
                // sent" text.
                NccText(
                    if (done.approved == true) "Registrazione approvata: ora puoi accedere."
                    else "Richiesta inviata: la verificheremo e ti avviseremo via email.",
                    style = nccTextStyle(18f, FontWeight.Bold, BkColor.ink),
                )
                NccButton(title = "Torna all'accesso", onClick = onBack, style = NccButtonStyle.Azure, testTag = "signup-done")
                // Skips the stepper, the fields and the button, so nothing can be submitted twice.
                return@Column
            }
            NccStepper(STEPS, step)
            when (step) {
                0 -> {
                    field("first_name", "Nome")
                    field("last_name", "Cognome")
                    field("email", "Email", KeyboardType.Email)
                    field("phone", "Telefono", KeyboardType.Phone)
                    field("password", "Password", KeyboardType.Password)
                }
                1 -> {
                    field("business_name", "Ragione sociale")
                    field("vat_number", "Partita IVA", KeyboardType.Number)
                    field("street", "Indirizzo")
                    field("zip", "CAP", KeyboardType.Number)
                    field("city", "Città")
                    field("province", "Provincia")
                }
                else -> {
                    NccText("Tipi di veicolo", style = nccTextStyle(15f, FontWeight.SemiBold, BkColor.ink))
                    SIGNUP_VEHICLE_TYPES.forEach { (type, label) ->
                        NccCheckboxRow(label, type in vehicleTypes, { vehicleTypes = if (it) vehicleTypes + type else vehicleTypes - type })
                    }
                    NccCheckboxRow("Accetto i termini e le condizioni del servizio", termsAccepted, { termsAccepted = it })
                }
            }
            // Shown on any step, but only submit sets it.
            errorMessage?.let { NccText(it, style = nccTextStyle(14f, FontWeight.SemiBold, BkColor.danger)) }
            // On steps 0 and 1 the button advances a step; on step 2 it submits. While a submit is
            // running, isLoading shows progress on the button, and canContinue keeps it disabled.
            NccButton(
                title = if (step < 2) "Avanti" else "Invia registrazione",
                onClick = { if (step < 2) step++ else submit() },
                style = NccButtonStyle.Azure,
                enabled = canContinue,
                isLoading = isLoading,
                testTag = "signup-next",
            )
        }
    }
}
