/*
 * Turns each incoming FCM message into a high-priority notification on the channel from
 * NccNotifications, and sends refreshed tokens to the backend only when the user is logged in.
 * Every notification takes a new id from a counter shared by all instances of the service. That id
 * is the notification id and the request code of the tap intent. It is also the base of the action
 * request codes, so intents from different notifications do not overwrite each other. Messages
 * that carry serviceId or refCode also call NccDataRefresh.bumpLive, whatever their category.
 */
package it.selvitro.ncc.push

import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import it.selvitro.ncc.MainActivity
import it.selvitro.ncc.NccAppGraph
import it.selvitro.ncc.R
import it.selvitro.ncc.data.AuthState
import it.selvitro.ncc.data.NccDataRefresh

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives FCM pushes: re-registers refreshed tokens while signed in and shows
 * incoming messages as notifications with category-specific actions.
 */
class NccMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val app = applicationContext
        // The graph is initialised before auth and api are read from it.
        NccAppGraph.init(app)
        // When logged out, the token is dropped, and this method does not store it anywhere.
        if (NccAppGraph.auth.state.value != AuthState.LoggedIn) return
        appScope.launch {
            // runCatching swallows any failure of the call, and the registration is not retried
            // here.
            runCatching { NccAppGraph.api.registerPushToken(token, "android") }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        NccNotifications.ensureChannel(this)
        val data = message.data
        val notif = message.notification
        // The notification payload wins over the data fields. A data-only message with no title
        // shows "SelviTro NCC", and a missing body becomes an empty string.
        val title = notif?.title ?: data["title"] ?: "SelviTro NCC"
        val body = notif?.body ?: data["body"] ?: ""
        val category = data["category"]
        // Either key alone triggers the refresh.
        if (data["serviceId"] != null || data["refCode"] != null) {
            NccDataRefresh.bumpLive()
        }
        // The first message in a process gets id 3001, because incrementAndGet runs before the
        // value is returned.
        val id = nextId()
        val builder = NotificationCompat.Builder(this, NccNotifications.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ncc)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setContentIntent(contentIntent(data, category, id))
            .setAutoCancel(true)
        addActions(builder, category, data, id)
        // The same id was passed as notificationId to every action built above.
        NotificationManagerCompat.from(this).notify(id, builder.build())
    }

    private fun contentIntent(data: Map<String, String>, category: String?, id: Int): PendingIntent {
        // The route is derived from url, category, refCode and target_slug, and any of them may be
        // null.
        val route = NccRouter.routeFor(data["url"], category, data["refCode"], data["target_slug"])
        val intent = Intent(this, MainActivity::class.java).apply {
            // With both flags, a MainActivity already on top receives the intent through
            // onNewIntent instead of being recreated.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("it.selvitro.ncc.route", route.kind)
            route.arg?.let { putExtra("it.selvitro.ncc.routeArg", it) }
        }
        // A separate request code per notification keeps FLAG_UPDATE_CURRENT from replacing the
        // route extras of an earlier, still visible notification.
        return PendingIntent.getActivity(
            this, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Adds the action buttons for the message category; request codes are
     * derived from the notification id so each action gets its own intent.
     */
    private fun addActions(
        builder: NotificationCompat.Builder,
        category: String?,
        data: Map<String, String>,
        id: Int,
    ) {
        // Action request codes are id*10+1 and id*10+2, so notification 3001 uses 30011 and 30012.
        // These never match another notification's codes or any content-intent code.
        when (category) {
            "MARKET_PROPOSAL" -> {
                // A missing proposalId is passed on as null, and the buttons are still shown.
                val proposalId = data["proposalId"]
                builder.addAction(
                    0, "Accetta",
                    NccActionReceiver.actionPendingIntent(this, id * 10 + 1, "MARKET_ACCEPT", notificationId = id, proposalId = proposalId),
                )
                builder.addAction(
                    0, "Rifiuta",
                    NccActionReceiver.actionPendingIntent(this, id * 10 + 2, "MARKET_REJECT", notificationId = id, proposalId = proposalId),
                )
            }
            "MARKET_SUGGESTION" -> {
                val suggestionId = data["suggestionId"]
                builder.addAction(
                    0, "Proponi lo scambio",
                    NccActionReceiver.actionPendingIntent(this, id * 10 + 1, "MARKET_PROPOSE", notificationId = id, suggestionId = suggestionId),
                )
                builder.addAction(
                    0, "Non mi interessa",
                    NccActionReceiver.actionPendingIntent(this, id * 10 + 2, "MARKET_DISMISS", notificationId = id, suggestionId = suggestionId),
                )
            }
            "SERVICE_CHANGE" -> {
                val table = data["table"]
                val entryId = data["id"]
                builder.addAction(
                    0, "Conferma",
                    NccActionReceiver.actionPendingIntent(this, id * 10 + 1, "SERVICE_CONFIRM", notificationId = id, table = table, id = entryId),
                )
                builder.addAction(
                    0, "Chiedi assistenza",
                    NccActionReceiver.actionPendingIntent(this, id * 10 + 2, "SERVICE_ASSIST", notificationId = id, table = table, id = entryId),
                )
            }
            "SERVICE_CANCEL" -> {
                val table = data["table"]
                val entryId = data["id"]
                builder.addAction(
                    0, "Ho visto",
                    NccActionReceiver.actionPendingIntent(this, id * 10 + 1, "SERVICE_SEEN", id, null, null, table, entryId, "cancel"),
                )
                builder.addAction(
                    0, "Chiedi assistenza",
                    NccActionReceiver.actionPendingIntent(this, id * 10 + 2, "SERVICE_ASSIST", id, null, null, table, entryId, "cancel"),
                )
            }
            else -> Unit // Other categories: tap to open only.
        }
    }

    companion object {
        /**
         * Because of the SupervisorJob, one failed launch does not cancel the others. The scope is
         * never cancelled.
         */
        private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * A process restart resets the counter, so a new message can reuse an id and replace a
         * notification that is still shown.
         */
        private val counter = AtomicInteger(3000)
        private fun nextId(): Int = counter.incrementAndGet()
    }
}
