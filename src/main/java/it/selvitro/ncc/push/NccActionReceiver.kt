/*
 * Runs the action buttons of notifications in the background and builds the PendingIntents that
 * carry them. actionPendingIntent packs an action id, the notification id and optional ids into
 * extras. onReceive reads them back, keeps the broadcast alive with goAsync and calls NccApi
 * through dispatch on a process-wide IO scope. The notification is cancelled only if the call
 * finishes within eight seconds without throwing.
 */
package it.selvitro.ncc.push

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import it.selvitro.ncc.NccAppGraph
import it.selvitro.ncc.data.NccApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.OkHttpClient

import java.util.concurrent.TimeUnit

/**
 * Riceve i tap sui pulsanti azione delle notifiche ed esegue l'azione corrispondente via [NccApi].
 * Niente Activity: un BroadcastReceiver con coroutine su goAsync e un OkHttp PROPRIO con callTimeout 8s.
 */
class NccActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without an action extra the method returns before goAsync, so no pending result is left
        // open.
        val action = intent.getStringExtra(EXTRA_ACTION) ?: return
        // A value of -1 means no notification id was supplied, and in that case nothing is
        // cancelled later.
        val notifId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
        val appContext = context.applicationContext
        // Every goAsync result must reach finish(), so the finally block below runs on success, on
        // failure and on timeout.
        val pending = goAsync() // estende il processo oltre onReceive fino a finish()
        appScope.launch {
            try {
                // The graph is initialised before NccAppGraph.auth is read for the API client.
                NccAppGraph.init(appContext)
                val api = NccApi(NccAppGraph.auth, client = actionHttpClient)
                // ok is true on success, false if dispatch threw (for example a missing extra), or
                // null if eight seconds pass first.
                val ok = withTimeoutOrNull(ACTION_TIMEOUT_MS) {
                    runCatching { dispatch(action, intent, api) }.isSuccess
                }
                // La notifica si chiude SOLO se l'azione è riuscita: su errore o timeout resta
                // visibile con lo stesso pulsante per riprovare.
                if (ok == true && notifId != -1) {
                    NotificationManagerCompat.from(appContext).cancel(notifId)
                }
            } finally {
                pending.finish()
            }
        }
    }

    /**
     * The when has no else branch, so an unknown action string does nothing and still counts as
     * success, which closes the notification.
     */
    private suspend fun dispatch(action: String, intent: Intent, api: NccApi) {
        when (action) {
            // Both CONFIRM and SEEN send "confirm", so the two buttons have the same server
            // effect.
            ACTION_SERVICE_CONFIRM -> ackServiceChange(intent, api, "confirm")
            // Presa visione = ack puro, come la conferma.
            ACTION_SERVICE_SEEN -> ackServiceChange(intent, api, "confirm")
            ACTION_SERVICE_ASSIST -> ackServiceChange(intent, api, "assist")
            ACTION_MARKET_PROPOSE -> api.proposeMarketSuggestion(requireSuggestionId(intent))
            ACTION_MARKET_ACCEPT -> api.respondMarketProposal(requireProposalId(intent), "accept")
            ACTION_MARKET_REJECT -> api.respondMarketProposal(requireProposalId(intent), "reject")
            ACTION_MARKET_DISMISS -> api.dismissMarketSuggestion(requireSuggestionId(intent))
        }
    }

    /**
     * The exception is caught by runCatching in onReceive, so a missing id leaves the notification
     * in place.
     */
    private fun requireSuggestionId(intent: Intent): String =
        intent.getStringExtra(EXTRA_SUGGESTION_ID)
            ?: throw IllegalArgumentException("suggestionId mancante nell'azione notifica")

    private fun requireProposalId(intent: Intent): String =
        intent.getStringExtra(EXTRA_PROPOSAL_ID)
            ?: throw IllegalArgumentException("proposalId mancante nell'azione notifica")

    // Passa solo table+id della corsa; kind vale "change" se assente.
    private suspend fun ackServiceChange(intent: Intent, api: NccApi, action: String) {
        // table and id are required. For kind, only a missing extra falls back to "change".
        val table = intent.getStringExtra(EXTRA_TABLE)
            ?: throw IllegalArgumentException("table mancante nell'azione notifica")
        val id = intent.getStringExtra(EXTRA_ID)
            ?: throw IllegalArgumentException("id mancante nell'azione notifica")
        val kind = intent.getStringExtra(EXTRA_KIND)
        api.ackServiceChange(table, id, action, kind ?: "change")
    }

    companion object {
        const val ACTION_SERVICE_CONFIRM = "SERVICE_CONFIRM"
        const val ACTION_SERVICE_SEEN = "SERVICE_SEEN"
        const val ACTION_SERVICE_ASSIST = "SERVICE_ASSIST"
        const val ACTION_MARKET_PROPOSE = "MARKET_PROPOSE"
        const val ACTION_MARKET_ACCEPT = "MARKET_ACCEPT"
        const val ACTION_MARKET_REJECT = "MARKET_REJECT"
        const val ACTION_MARKET_DISMISS = "MARKET_DISMISS"

        const val EXTRA_ACTION = "it.selvitro.ncc.push.action"
        const val EXTRA_NOTIFICATION_ID = "it.selvitro.ncc.push.notificationId"
        const val EXTRA_SUGGESTION_ID = "suggestionId"
        const val EXTRA_PROPOSAL_ID = "proposalId"
        const val EXTRA_TABLE = "table"
        const val EXTRA_ID = "id"
        const val EXTRA_KIND = "kind"

        /**
         * The same limit bounds the coroutine in withTimeoutOrNull and the OkHttp callTimeout, so
         * both give up after 8000 ms.
         */
        private const val ACTION_TIMEOUT_MS = 8_000L

        /** Scope a vita processo: l'azione deve completare anche se onReceive ritorna subito. */
        private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** OkHttp PROPRIO dell'azione, con callTimeout 8s. */
        internal val actionHttpClient: OkHttpClient = OkHttpClient.Builder()
            .callTimeout(ACTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()

        /** PendingIntent verso questo receiver con gli extra dell'azione. */
        fun actionPendingIntent(
            context: Context,
            requestCode: Int,
            actionId: String,
            notificationId: Int,
            proposalId: String? = null,
            suggestionId: String? = null,
            table: String? = null,
            id: String? = null,
            kind: String? = null,
        ): PendingIntent {
            // Null arguments add no extra, so the matching getStringExtra on the receiving side
            // returns null.
            val intent = Intent(context, NccActionReceiver::class.java).apply {
                putExtra(EXTRA_ACTION, actionId)
                putExtra(EXTRA_NOTIFICATION_ID, notificationId)
                proposalId?.let { putExtra(EXTRA_PROPOSAL_ID, it) }
                suggestionId?.let { putExtra(EXTRA_SUGGESTION_ID, it) }
                table?.let { putExtra(EXTRA_TABLE, it) }
                id?.let { putExtra(EXTRA_ID, it) }
                kind?.let { putExtra(EXTRA_KIND, it) }
            }
            // With FLAG_UPDATE_CURRENT, an existing PendingIntent that has the same requestCode
            // and an equal Intent gets its extras replaced. Extras do not count for that equality,
            // so each button needs its own requestCode.
            return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
