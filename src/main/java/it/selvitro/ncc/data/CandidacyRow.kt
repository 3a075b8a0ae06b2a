/*
 * Holds a row's offers, leg count, net amount, status and optional lead job.
 */
package it.selvitro.ncc.data

data class CandidacyRow(
    val id: String,
    val offers: List<OfferCard>,
    val title: String,
    val legCount: Int,
    val offerNet: Double,
    val status: String,
    val leadJob: DispatchCard?,
    val stopSummaries: List<String> = emptyList(),
) {
    /**
     * Two or more legs make a package; one or zero does not.
     */
    val isPackage: Boolean get() = legCount > 1
}
