/*
 * Declines a dispatch package by delegating to declineDispatchPackage and returning its outcome
 * unchanged.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.DispatchPackage
import it.selvitro.ncc.data.NccApi

suspend fun requestsScreenDecline(api: NccApi, dp: DispatchPackage): DispatchOutcome {
    return declineDispatchPackage(api = api, dp = dp)
}
