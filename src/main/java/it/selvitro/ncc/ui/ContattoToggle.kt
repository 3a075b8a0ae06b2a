package it.selvitro.ncc.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts toggleContatto to a plain (Boolean) -> Unit callback by capturing the scope, flags, api
 * and ride it needs on every call.
 */
private class ContattoToggle(
    private val scope: CoroutineScope,
    private val contattatoOra: MutableState<Boolean>,
    private val salvandoContatto: MutableState<Boolean>,
    private val api: NccApi,
    private val ride: MutableState<ServiceCard>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = toggleContatto(scope, contattatoOra, salvandoContatto, api, ride, checked)
}
