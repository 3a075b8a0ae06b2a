package it.selvitro.ncc.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.ncc.data.DocumentsUpdateBody
import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.data.ProfileData
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.data.VehicleUpsertBody
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.nccPillForeground
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

const val ACCOUNT_DELETION_URL = "https://accounts.example/it/account/delete"

private const val PHOTO_COVER = "cover"
private const val PHOTO_EXTERIOR = "exterior"
private const val PHOTO_INTERIOR = "interior"

private val THUMB_W = 88.dp
private val THUMB_H = 64.dp

private val VEHICLE_TYPES = listOf("sedan", "minivan", "minibus", "suv")

/**
 * The same wire/label pairs are repeated in vehicleStatusLabel, so change both together.
 */
private val VEHICLE_STATUSES = listOf(
    "available" to "Disponibile",
    "in_service" to "In servizio",
    "maintenance" to "Manutenzione",
)

private val DRIVER_ROLES = listOf(
    "owner" to "Titolare",
    "driver" to "Autista",
)

/**
 * The same wire/label pairs are repeated in driverStatusLabel, so change both together.
 */
private val DRIVER_STATUSES = listOf(
    "available" to "Disponibile",
    "on_duty" to "In servizio",
    "day_off" to "Riposo",
)

internal val PROFILE_PLACEHOLDER = ProfileData(
    "Nome Cognome NCC", "+39 000 000 0000", "email@esempio.it", null, null,
    null, null, null, 40, null,
)

internal fun DocExpiryTone.chipTone(): BkChipTone = when (this) {
    DocExpiryTone.Ok -> BkChipTone.Ok
    DocExpiryTone.Amber -> BkChipTone.Amber
    DocExpiryTone.Danger -> BkChipTone.Danger
    DocExpiryTone.Muted -> BkChipTone.Muted
}

/** Whole days until [expiryMillis] relative to [today]; negative once lapsed. */
internal fun expiryDays(expiryMillis: Long?, today: LocalDate, zone: ZoneId): Long? =
    expiryMillis?.let { ChronoUnit.DAYS.between(today, Instant.ofEpochMilli(it).atZone(zone).toLocalDate()) }

/**
 * Tone for a document's expiry: lapsed reads as danger and anything inside 30 days as
 * amber. A missing date stays muted.
 */
internal fun docExpiryTone(days: Long?): DocExpiryTone = when {
    days == null -> DocExpiryTone.Muted
    // The boundaries are shared with expiryChipText. Day 0 is Amber, day 29 is Amber, and day 30
    // is Ok.
    days < 0 -> DocExpiryTone.Danger
    days < 30 -> DocExpiryTone.Amber
    else -> DocExpiryTone.Ok
}

/** Status label for a document's expiry; rows with no date show "—". */
internal fun expiryChipText(days: Long?): String = when {
    days == null -> "—"
    days < 0 -> "Scaduto"
    // Days 1..29 read as "Scade tra 5gg" for 5. Day 0 gets its own wording.
    days < 30 -> if (days == 0L) "Scade oggi" else "Scade tra ${days}gg"
    else -> "OK"
}

/**
 * Italian month abbreviations come out lowercase, which is why the result gets its first character
 * capitalized.
 */
private val EXPIRY_MONTH_FMT = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ITALIAN)

/** "gen 2026" with an initial capital. */
internal fun formatExpiryMonth(expiryMillis: Long, zone: ZoneId): String =
    Instant.ofEpochMilli(expiryMillis).atZone(zone).toLocalDate()
        .format(EXPIRY_MONTH_FMT).replaceFirstChar { it.uppercase() }

internal fun expirySubtitle(monthText: String?, tone: DocExpiryTone): String = when {
    monthText == null -> "Data non impostata"
    // Only a lapsed date says "Scaduta". Amber dates within 30 days still read "Valida fino a".
    tone == DocExpiryTone.Danger -> "Scaduta a $monthText"
    else -> "Valida fino a $monthText"
}

/** An edit form can be submitted once both required textbox fields hold something. */
internal fun vehicleFormValid(name: String, plate: String): Boolean =
    name.trim().isNotEmpty() && plate.trim().isNotEmpty()

/** Registration years a fleet vehicle may carry: 1980 up to one year into the future. */
internal fun vehicleYearRange(today: LocalDate): IntRange = 1980..today.year + 1

/**
 * Whether [year] can be saved at all: blank (the field is optional) or a whole number in
 * [vehicleYearRange].
 */
internal fun vehicleYearValid(year: String, today: LocalDate): Boolean {
    val text = year.trim()
    if (text.isEmpty()) return true
    // toIntOrNull also rejects digit strings too large for Int, so they fail here instead of
    // throwing.
    val value = text.toIntOrNull() ?: return false
    return value in vehicleYearRange(today)
}

/**
 * Whether [year] (the form text) may be saved against [existingYear] (the stored value,
 * null for a vehicle that never had one). An unchanged value always passes: [patchedYearField]
 * treats unchanged as "leave the column alone", so re-sending a pre-existing out-of-range
 * year cannot write anything new. Any *changed* value, including blanking the field, must be valid.
 */
internal fun vehicleYearAcceptable(year: String, existingYear: Int?, today: LocalDate): Boolean {
    // Compares the trimmed text with the stored year's plain digits, so "1975" against a stored
    // 1975 passes even outside the range, while "01975" counts as changed and must be valid. With
    // no stored year, a blank field matches "" and passes.
    if (year.trim() == (existingYear?.toString().orEmpty())) return true
    return vehicleYearValid(year, today)
}

/** A driver form can be submitted once the only required field (the name) holds something. */
internal fun driverFormValid(name: String): Boolean = name.trim().isNotEmpty()

/** A PIN is 4–8 digits. */
internal fun pinValid(pin: String): Boolean = pin.length in 4..8 && pin.all { it.isDigit() }

/** Vehicle availability wire value → Italian label (capitalized raw value for unknown ones). */
internal fun vehicleStatusLabel(status: String): String = when (status) {
    "available" -> "Disponibile"
    "in_service" -> "In servizio"
    "maintenance" -> "Manutenzione"
    else -> status.replaceFirstChar { it.uppercase() }
}

internal fun vehicleStatusTone(status: String): BkChipTone = when (status) {
    "available" -> BkChipTone.Ok
    "in_service" -> BkChipTone.Azure
    "maintenance" -> BkChipTone.Amber
    else -> BkChipTone.Muted
}

/** Driver duty-status wire value → Italian label, same fallback rule as [vehicleStatusLabel]. */
internal fun driverStatusLabel(status: String): String = when (status) {
    "available" -> "Disponibile"
    "on_duty" -> "In servizio"
    "day_off" -> "Riposo"
    else -> status.replaceFirstChar { it.uppercase() }
}

/**
 * "day_off" and any unknown status both fall to Muted.
 */
internal fun driverStatusTone(status: String): BkChipTone = when (status) {
    "available" -> BkChipTone.Ok
    "on_duty" -> BkChipTone.Azure
    else -> BkChipTone.Muted
}

/** Driver role wire value → Italian label (anything but "owner" is the regular driver role). */
internal fun driverRoleLabel(role: String): String = if (role == "owner") "Titolare" else "Autista"

/** "<type> · <seats> posti · <plate>", with "—" for a missing plate. */
internal fun vehicleSubtitle(vehicle: VehicleCard): String {
    // A whitespace-only plate shows as "—", matching how vehicleFormValid treats it as empty.
    val plate = vehicle.plate?.trim()?.takeIf { it.isNotEmpty() } ?: "—"
    return "${DispatchFormat.vehicleLabel(vehicle.vehicleType)} · ${vehicle.seats} posti · $plate"
}

/** Number of vehicles that cannot be offered in requests. */
internal fun fleetOfferGapCount(vehicles: List<VehicleCard>): Int =
    vehicles.count { !isOfferableVehicle(it) }

/** Explanation of why some vehicles cannot be offered, or null when the whole fleet can. */
internal fun fleetOfferGapSummary(vehicles: List<VehicleCard>): String? {
    val gapCount = fleetOfferGapCount(vehicles)
    // An empty fleet also has a gap count of 0 and shows no summary.
    if (gapCount == 0) return null
    val lead = when {
        // Checked before the "all" case so a single vehicle never reads "Nessuno dei tuoi 1
        // veicoli".
        vehicles.size == 1 -> "Il tuo unico veicolo non può partecipare alle gare"
        gapCount == vehicles.size -> "Nessuno dei tuoi ${vehicles.size} veicoli può partecipare alle gare"
        gapCount == 1 -> "1 veicolo su ${vehicles.size} non può partecipare alle gare"
        else -> "$gapCount veicoli su ${vehicles.size} non possono partecipare alle gare"
    }
    return lead + ": serve la targa e almeno una foto, e il mezzo non deve essere in manutenzione. " +
        "Tocca il mezzo per completarlo — le foto arrivano al cliente con la proposta."
}

/** True when the status chip would only repeat the maintenance gap already listed. */
internal fun statusChipRepeatsGap(status: String, gaps: List<OfferVehicleGap>): Boolean =
    status == "maintenance" && gaps.contains(OfferVehicleGap.Manutenzione)

/** "<role> · <phone>", with "—" for a missing phone. */
internal fun driverSubtitle(driver: DriverCard): String {
    val phone = driver.phone?.trim()?.takeIf { it.isNotEmpty() } ?: "—"
    return "${driverRoleLabel(driver.role)} · $phone"
}

private fun nonEmptyOrDash(value: String?): String = value?.trim()?.takeIf { it.isNotEmpty() } ?: "—"

/**
 * Documents-row subtitle: the document number (when set) plus the expiry text, or just the
 * expiry text otherwise.
 */
internal fun documentSubtitle(number: String?, expiryText: String): String {
    val cleanNumber = number?.trim()?.takeIf { it.isNotEmpty() }
    return if (cleanNumber != null) "N. $cleanNumber · $expiryText" else expiryText
}

/** Parses an ISO `yyyy-MM-dd` string leniently — null for blank or malformed values. */
private fun parseExpiryDate(value: String?): LocalDate? =
    value?.takeIf { it.isNotBlank() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

/** Worst state across a vehicle's insurance + bollo + revisione expiries. */
internal fun vehicleExpiryState(
    insuranceExpiry: String?,
    bolloExpiry: String?,
    revisioneExpiry: String?,
    today: LocalDate,
): VehicleExpiryState {
    // Malformed or blank dates are dropped here rather than failing, so a vehicle whose dates are
    // all unparseable reads as None.
    val days = listOfNotNull(
        parseExpiryDate(insuranceExpiry),
        parseExpiryDate(bolloExpiry),
        parseExpiryDate(revisioneExpiry),
    ).map { ChronoUnit.DAYS.between(today, it) }
    if (days.isEmpty()) return VehicleExpiryState.None
    // The smallest day count is the worst document. For example, [45, 12, -3] picks -3, which is
    // Expired. This must use the same 0/30 thresholds as docExpiryTone.
    return when (docExpiryTone(days.min())) {
        DocExpiryTone.Danger -> VehicleExpiryState.Expired
        DocExpiryTone.Amber -> VehicleExpiryState.Soon
        else -> VehicleExpiryState.Ok
    }
}

/** Null when [state] draws no chip (ok / nothing captured) — only expired or <30 days get one. */
internal fun vehicleExpiryTone(state: VehicleExpiryState): BkChipTone? = when (state) {
    VehicleExpiryState.Expired -> BkChipTone.Danger
    VehicleExpiryState.Soon -> BkChipTone.Amber
    // Ok and None both draw no chip, so a vehicle with no dates looks the same as a healthy one.
    VehicleExpiryState.Ok, VehicleExpiryState.None -> null
}

/**
 * Patch-style text field: `null` means "leave untouched". Blanking an already-set value maps
 * to "" while identical-to-existing (including blank-to-blank, compared trimmed) is no change
 * at all.
 */
internal fun patchedTextField(current: String?, existing: String?): String? {
    val trimmedCurrent = current?.trim().orEmpty()
    val trimmedExisting = existing?.trim()
    // A null existing value and a blank one are the same here, so clearing a field that was never
    // set sends nothing. Clearing "AB123" returns "", which the server sees as a clear.
    if (trimmedCurrent == trimmedExisting.orEmpty()) return null
    return trimmedCurrent
}

/** Same three-way patch for the registration year: null = untouched, 0 = clear, N = set. */
internal fun patchedYearField(current: String, existing: Int?): Int? {
    val parsed = current.trim().toIntOrNull()
    // null == null covers blank text on a vehicle without a year. With a stored 2015: "" gives 0
    // (clear), "2018" gives 2018, and "2015" gives null.
    if (parsed == existing) return null
    return parsed ?: 0
}

/**
 * Name, plate, type, seats and status are always sent in full. Only the year and the insurance,
 * bollo and revisione fields use patch semantics against [existing]. A null existing (a new
 * vehicle) is compared as if every field were unset.
 */
internal fun buildVehicleUpsertBody(
    existing: VehicleCard?,
    name: String,
    plate: String,
    vehicleType: String,
    seats: Int,
    status: String,
    year: String,
    insurancePolicyNumber: String,
    insuranceExpiry: String?,
    bolloExpiry: String?,
    revisioneExpiry: String?,
): VehicleUpsertBody = VehicleUpsertBody(
    name = name.trim(),
    plate = plate.trim(),
    vehicleType = vehicleType,
    seats = seats,
    status = status,
    year = patchedYearField(year, existing?.year),
    insurancePolicyNumber = patchedTextField(insurancePolicyNumber, existing?.insurancePolicyNumber),
    insuranceExpiry = patchedTextField(insuranceExpiry, existing?.insuranceExpiry),
    bolloExpiry = patchedTextField(bolloExpiry, existing?.bolloExpiry),
    revisioneExpiry = patchedTextField(revisioneExpiry, existing?.revisioneExpiry),
)

/**
 * Every field is patched, so a form saved with no edits yields an all-null body.
 * documentsBodyHasChanges detects that case.
 */
internal fun buildDocumentsBody(
    existing: ProfileData,
    nccAuthNumber: String,
    nccAuthExpiry: String?,
    licenseNumber: String,
    licenseExpiry: String?,
    insuranceExpiry: String?,
): DocumentsUpdateBody = DocumentsUpdateBody(
    nccAuthNumber = patchedTextField(nccAuthNumber, existing.nccAuthNumber),
    nccAuthExpiry = patchedTextField(nccAuthExpiry, existing.nccAuthExpiry),
    licenseNumber = patchedTextField(licenseNumber, existing.licenseNumber),
    licenseExpiry = patchedTextField(licenseExpiry, existing.licenseExpiry),
    insuranceExpiry = patchedTextField(insuranceExpiry, existing.insuranceExpiry),
)

/** True when the patched body would actually send something. */
internal fun documentsBodyHasChanges(body: DocumentsUpdateBody): Boolean = listOf(
    body.nccAuthNumber, body.nccAuthExpiry, body.licenseNumber, body.licenseExpiry, body.insuranceExpiry,
).any { it != null }

/** Ink color for a document's expiry tone. */
private fun docToneInk(tone: DocExpiryTone): Color = when (tone) {
    // Amber and Ok use dedicated text inks. Danger and Muted use the matching pill foreground.
    DocExpiryTone.Amber -> NccColor.AmberText
    DocExpiryTone.Ok -> NccColor.OkInk
    else -> nccPillForeground(tone.chipTone())
}

/** Icon for a document's expiry tone; none for a missing date. */
private fun docExpiryIcon(tone: DocExpiryTone): ImageVector? = when (tone) {
    DocExpiryTone.Muted -> null
    DocExpiryTone.Danger -> Icons.Filled.Error
    DocExpiryTone.Amber -> NccIcons.Clock
    DocExpiryTone.Ok -> Icons.Filled.CheckCircle
}
