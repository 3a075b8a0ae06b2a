package it.selvitro.ncc.data

/** Fetches the dispatch insights. */
suspend fun NccApi.dispatchInsights(): DispatchInsightsResponse =
    request("api/driver-app/dispatch/insights", DispatchInsightsResponse.serializer())
