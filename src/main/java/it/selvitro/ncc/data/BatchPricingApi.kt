/*
 * Extension calls on NccApi that read and submit batch pricing through the same endpoint path.
 */
package it.selvitro.ncc.data

import it.selvitro.core.model.bkJson

suspend fun NccApi.pricingBatchData(): BatchPricingData =
    request("api/driver-app/pricing/batch", BatchPricingData.serializer())

/**
 * Uses the same path as the read call, told apart only by POST and a bkJson-encoded body.
 */
suspend fun NccApi.proposeBatchPricing(body: BatchProposeBody): BatchProposeResult =
    request(
        "api/driver-app/pricing/batch",
        BatchProposeResult.serializer(),
        method = "POST",
        body = bkJson.encodeToString(BatchProposeBody.serializer(), body),
    )
