package it.selvitro.ncc.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.AuthStore
import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.ProfileData
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.data.deleteVehiclePhoto
import it.selvitro.ncc.data.uploadVehiclePhoto
import it.selvitro.ncc.design.NccPage
import kotlinx.coroutines.launch

// --- Screen ----------------------------------------------------------------

@Composable
fun ProfileScreen(
    api: NccApi,
    auth: AuthStore,
    contentPadding: PaddingValues = PaddingValues(),
    onOpenPublicProfile: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    onOpenRegions: () -> Unit = {},
    onOpenSuppliers: () -> Unit = {},
    onOpenClients: () -> Unit = {},
    onOpenDriverConsuntivo: (DriverCard) -> Unit = {},
) {
    StatusBarIcons(dark = false)
    // Each state is kept as a MutableState holder, not only a delegate, because load and the
    // submit helpers take the holders and write results into them.
    val profileState = remember { mutableStateOf<ProfileData?>(null) }
    val profile by profileState
    val vehiclesState = remember { mutableStateOf<List<VehicleCard>>(emptyList()) }
    val vehicles by vehiclesState
    val driversState = remember { mutableStateOf<List<DriverCard>>(emptyList()) }
    val drivers by driversState
    val isLoadingState = remember { mutableStateOf(true) }
    val isLoading by isLoadingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val errorMessage by errorMessageState
    var vehicleSheet by remember { mutableStateOf<SheetTarget<VehicleCard>?>(null) }
    var driverSheet by remember { mutableStateOf<SheetTarget<DriverCard>?>(null) }
    var editingDocuments by remember { mutableStateOf(false) }
    var pinDriver by remember { mutableStateOf<DriverCard?>(null) }
    var confirmLogout by remember { mutableStateOf(false) }
    var showChangePassword by remember { mutableStateOf(false) }
    val toastState = remember { mutableStateOf<BkToastData?>(null) }
    var toast by toastState
    val uriHandler = LocalUriHandler.current

    // Keyed on Unit, so the first load runs once when the screen enters composition and not on
    // recomposition. It passes true, as retry does, while pull-to-refresh passes false.
    LaunchedEffect(Unit) {
        load(isLoadingState, api, profileState, vehiclesState, driversState, errorMessageState, true)
    }

    // runCatching swallows any failure to open the account deletion link, so the click cannot
    // crash the screen.
    val actions = ProfileActions(
        onEditDocuments = { editingDocuments = true },
        onEditVehicle = { vehicleSheet = SheetTarget.Edit(it) },
        onAddVehicle = { vehicleSheet = SheetTarget.Add() },
        onEditDriver = { driverSheet = SheetTarget.Edit(it) },
        onAddDriver = { driverSheet = SheetTarget.Add() },
        onPinDriver = { pinDriver = it },
        onOpenDriverConsuntivo = onOpenDriverConsuntivo,
        onDeleteAccount = {
            runCatching { uriHandler.openUri("https://ncc-portal.example/it/account/delete") }
        },
        onOpenLogout = { confirmLogout = true },
        onOpenPublicProfile = onOpenPublicProfile,
        onOpenSettings = onOpenSettings,
        onOpenChangePassword = { showChangePassword = true },
        onOpenRegions = onOpenRegions,
        onOpenSuppliers = onOpenSuppliers,
        onOpenClients = onOpenClients,
    )

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        NccPage(
            // Pull-to-refresh only once a profile is shown
            onRefresh = if (profile != null) {
                { load(isLoadingState, api, profileState, vehiclesState, driversState, errorMessageState, false) }
            } else {
                null
            },
            contentPadding = contentPadding,
            header = { Text("Profile") },
        ) {
            // A local copy of profile lets the null check smart-cast, which the delegated property
            // does not allow.
            val data = profile
            if (data != null) {
                item {
                    ProfileScreenContent(
                        profile = data,
                        actions = actions,
                        vehicles = vehicles,
                        drivers = drivers,
                    )
                }
            } else if (isLoading) {
                item { CircularProgressIndicator() }
            } else {
                item {
                    // onRetry is a plain click callback, so the scope is remembered here and the
                    // reload runs in a coroutine launched from it.
                    val coroutineScope = rememberCoroutineScope()
                    ProfileErrorState(
                        message = errorMessage,
                        onRetry = {
                            coroutineScope.launch {
                                load(isLoadingState, api, profileState, vehiclesState, driversState, errorMessageState, true)
                            }
                        },
                    )
                }
            }
        }

        // The toast is drawn after the page in the same Box so it sits on top. It is lifted by the
        // bottom content padding plus 12dp.
        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding() + 12.dp),
        )

        // Change password screen drawn over the page
        if (showChangePassword) {
            // This handler is only composed while the password overlay is shown, so back closes
            // the overlay instead of leaving the page.
            BackHandler { showChangePassword = false }
            ChangePasswordScreen(
                api = api,
                onBack = { showChangePassword = false },
                contentPadding = contentPadding,
            )
        }
    }

    // A SheetTarget.Add gives a null existing value, which the form treats as adding a new
    // vehicle. An Edit passes the vehicle being changed.
    vehicleSheet?.let { target ->
        val existing = (target as? SheetTarget.Edit)?.value
        VehicleFormSheet(
            existing = existing,
            onDismiss = { vehicleSheet = null },
            onSubmit = { body -> submitVehicle(api, vehiclesState, toastState, existing, body) },
            onUploadImage = { vehicleId, filename, data ->
                val photo = api.uploadVehiclePhoto(vehicleId, filename, data).photo
                reloadVehicles(api, vehiclesState)
                photo
            },
            onDeleteImage = { vehicleId, photoDocumentId ->
                api.deleteVehiclePhoto(vehicleId, photoDocumentId)
                reloadVehicles(api, vehiclesState)
            },
        )
    }

    // The documents sheet needs loaded profile data. If editingDocuments is set while profile is
    // null, nothing is shown but the flag stays set.
    profile?.let { data ->
        if (editingDocuments) DocumentsFormSheet(
            data = data,
            onDismiss = { editingDocuments = false },
            onSave = { body -> submitDocuments(api, profileState, toastState, body) },
        )
    }

    driverSheet?.let { target ->
        val existing = (target as? SheetTarget.Edit)?.value
        DriverFormSheet(
            existing = existing,
            onDismiss = { driverSheet = null },
            onSubmit = { body -> submitDriver(api, driversState, toastState, existing, body) },
        )
    }

    // Saving a PIN calls the API directly, with no toast and no reload of the driver list.
    pinDriver?.let { driver ->
        DriverPinSheet(
            driver = driver,
            onDismiss = { pinDriver = null },
            onSave = { pin -> api.setDriverPin(driver.id, pin) },
        )
    }

    // auth.clear() runs before the dialog closes. Dismissing or cancelling only closes the dialog.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        auth.clear()
                        confirmLogout = false
                    },
                    modifier = Modifier.testTag("profile-logout-confirm"),
                ) { Text("Logout") }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text("Cancel") }
            },
            title = { Text("Logout?") },
            containerColor = BkColor.card,
        )
    }
}
