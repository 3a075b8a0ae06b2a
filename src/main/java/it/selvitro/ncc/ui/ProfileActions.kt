package it.selvitro.ncc.ui

import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.data.VehicleCard

/**
 * Action bundle for the Profilo screen: documents, vehicles, drivers,
 * account and settings callbacks. Every callback defaults to a no-op.
 */
internal class ProfileActions(
    val onEditDocuments: () -> Unit = {},
    val onEditVehicle: (VehicleCard) -> Unit = {},
    val onAddVehicle: () -> Unit = {},
    val onEditDriver: (DriverCard) -> Unit = {},
    val onAddDriver: () -> Unit = {},
    val onDriverPin: (DriverCard) -> Unit = {},
    val onDriverConsuntivo: (DriverCard) -> Unit = {},
    val onDeleteAccount: () -> Unit = {},
    val onLogout: () -> Unit = {},
    val onOpenPublicProfile: () -> Unit = {},
    /** Opens the settings entry of the profile. */
    val onOpenSettings: () -> Unit = {},
    /** Admin flows: change password, regions, suppliers, clients. */
    val onChangePassword: () -> Unit = {},
    val onOpenRegions: () -> Unit = {},
    val onOpenSuppliers: () -> Unit = {},
    val onOpenClients: () -> Unit = {}
)
