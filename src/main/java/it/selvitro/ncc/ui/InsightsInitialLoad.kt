/*
 * Forwards the api and the loading, data and error state holders unchanged to insightsScreenLoad,
 * with its last argument fixed to true.
 */
package it.selvitro.ncc.ui

private suspend fun insightsInitialLoad(
    api: it.selvitro.ncc.data.NccApi,
    isLoading: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    data: androidx.compose.runtime.MutableState<it.selvitro.ncc.data.DispatchInsightsResponse?>,
    errorMessage: androidx.compose.runtime.MutableState<kotlin.String?>,
) = insightsScreenLoad(api, isLoading, data, errorMessage, true)
