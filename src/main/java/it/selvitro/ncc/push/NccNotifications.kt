/*
 * Creates the channel that NccMessagingService posts to, or does nothing if the
 * NotificationManager is unavailable or the channel already exists. This keeps it cheap to call
 * before every notify.
 */
package it.selvitro.ncc.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** Registers the single NCC notification channel (id `bk_ncc`, importance HIGH). */
object NccNotifications {

    const val CHANNEL_ID = "bk_ncc"

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched, so changing the name or importance here does not
        // affect installs where it already exists.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Avvisi operatore",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Proposte market, cambi orario e promemoria dei servizi."
        }
        nm.createNotificationChannel(channel)
    }
}
