package it.selvitro.ncc.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.BatchPricingData
import it.selvitro.ncc.data.BatchProposeBody
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.pricingBatchData
import it.selvitro.ncc.data.proposeBatchPricing

private fun getPricing(state: MutableState<BatchPricingData?>): BatchPricingData? {
    return state.value
}

private fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getMessage(state: MutableState<String?>): String? {
    return state.value
}

private fun getSedanSet(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun getMinivanSet(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun getSedanNet(state: MutableState<String>): String {
    return state.value
}

private fun getMinivanNet(state: MutableState<String>): String {
    return state.value
}

// Fixed-seats flag of the batch proposal
private fun isSelected(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSelected(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isConfirming(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setConfirming(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isSubmitting(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSubmitting(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getToast(state: MutableState<BkToastData?>): BkToastData? {
    return state.value
}

internal suspend fun loadBatchPricing(
    busy: MutableState<Boolean>,
    api: NccApi,
    pricing: MutableState<BatchPricingData?>,
    message: MutableState<String?>,
) {
    setBusy(busy, true)
    // runCatching catches every Throwable, so busy is always cleared at the end. On failure the
    // earlier pricing value is kept.
    runCatching { pricingBatchData(api) }
        .onSuccess {
            setPricing(pricing, it)
            // A good load clears any earlier error text.
            setMessage(message, null)
        }
        .onFailure { setMessage(message, it.message ?: "Errore di caricamento.") }
    setBusy(busy, false)
}

internal suspend fun submitBatchPricing(
    api: NccApi,
    pricing: MutableState<BatchPricingData?>,
    submitting: MutableState<Boolean>,
    sedanSet: MutableState<Set<String>>,
    minivanSet: MutableState<Set<String>>,
    sedanNet: MutableState<String>,
    minivanNet: MutableState<String>,
    fixedSeats: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
) {
    // Without loaded pricing there is nothing to propose, so this returns before the submitting
    // flag is set.
    if (getPricing(pricing) == null) return
    setSubmitting(submitting, true)
    try {
        val keys = getSedanSet(sedanSet)
        val keys2 = getMinivanSet(minivanSet)
        val res =
            proposeBatchPricing(
                api,
                BatchProposeBody(
                    sedanKeys = keys.toList(),
                    minivanKeys = keys2.toList(),
                    sedanNet = batchParse(getSedanNet(sedanNet)),
                    minivanNet = batchParse(getMinivanNet(minivanNet)),
                    fixedSeats = isSelected(fixedSeats),
                ),
            )
        // The confirmation closes only on success. The catch branch leaves it as it was.
        setConfirming(confirm, false)
        // Ok tone only when at least one price was created; zero created shows Amber.
        setToast(
            toast,
            BkToastData(
                message = batchSuccessMessage(res),
                tone = if (res.created > 0) BkChipTone.Ok else BkChipTone.Amber,
            ),
        )
        // Selections and net fields reset only after success, so a failed send keeps the input for
        // a retry.
        setSedanSet(sedanSet, emptySet())
        setMinivanSet(minivanSet, emptySet())
        setSedanNet(sedanNet, "")
        setMinivanNet(minivanNet, "")
    } catch (e: Exception) {
        setToast(
            toast,
            BkToastData(
                message = e.message ?: "Invio non riuscito",
                tone = BkChipTone.Danger,
            ),
        )
    } finally {
        // Runs after success and after any exception, so the submitting flag never stays set.
        setSubmitting(submitting, false)
    }
}

@Composable
private fun batchBottomBarContent(
    plan: BatchPlan,
    sedanNet: MutableState<String>,
    minivanNet: MutableState<String>,
    confirm: MutableState<Boolean>,
) {
    // Recomputed from the raw net texts on every recomposition.
    val ok =
        batchCanProceed(
            plan = plan,
            sedanNet = getSedanNet(sedanNet),
            minivanNet = getMinivanNet(minivanNet),
        )
    // The bar's action only opens the confirmation; it does not send.
    BottomBar(
        plan,
        ok,
        { setConfirming(confirm, true) },
    )
}
