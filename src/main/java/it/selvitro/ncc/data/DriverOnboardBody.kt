/*
 * Describes the JSON body for onboarding a driver: nested account and company objects plus terms
 * acceptance, vehicle types and three fields sent empty by default.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DriverOnboardBody(
    val account: Account,
    val company: Company,
    val terms_accepted: Boolean,
    val vehicle_types: List<String>,
    @EncodeDefault val ncc: JsonObject = JsonObject(emptyMap()),
    @EncodeDefault val vehicles: List<String> = emptyList(),
    @EncodeDefault val website: String = "",
) {
    @Serializable
    data class Account(
        val first_name: String,
        val last_name: String,
        val email: String,
        val phone: String,
        val password: String,
    )

    /**
     * Every field is required when decoding.
     */
    @Serializable
    data class Company(
        val business_name: String,
        val vat_number: String,
        val street: String,
        val zip: String,
        val city: String,
        val province: String,
    )
}
