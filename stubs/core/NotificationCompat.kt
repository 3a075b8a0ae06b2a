// Stand-in for androidx.core.app (NotificationCompat, NotificationManagerCompat), which no registry
// here serves: hands on to the platform Notification.Builder and NotificationManager.
@file:Suppress("DEPRECATION")
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

class NotificationManagerCompat private constructor(private val nm: NotificationManager) {
    fun notify(id: Int, notification: Notification) = nm.notify(id, notification)
    fun cancel(id: Int) = nm.cancel(id)
    fun cancelAll() = nm.cancelAll()

    companion object {
        fun from(context: Context) = NotificationManagerCompat(context.getSystemService(NotificationManager::class.java)!!)
    }
}

object NotificationCompat {
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    const val DEFAULT_SOUND = Notification.DEFAULT_SOUND

    abstract class Style { internal abstract fun platform(): Notification.Style }

    class BigTextStyle : Style() {
        private val style = Notification.BigTextStyle()
        fun bigText(text: CharSequence?) = apply { style.bigText(text) }
        override fun platform() = style
    }

    /**
     * Wraps the platform Notification.Builder with a channel id, which needs API 26; the library's
     * NotificationCompat.Builder also works on older releases, where it drops the channel.
     */
    class Builder(context: Context, channelId: String) {
        private val b = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setStyle(style: Style) = apply { b.setStyle(style.platform()) }
        fun setPriority(priority: Int) = apply { b.setPriority(priority) }
        fun setDefaults(defaults: Int) = apply { b.setDefaults(defaults) }
        fun setContentIntent(intent: PendingIntent?) = apply { b.setContentIntent(intent) }
        fun setAutoCancel(autoCancel: Boolean) = apply { b.setAutoCancel(autoCancel) }
        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply { b.addAction(icon, title, intent) }
        fun build(): Notification = b.build()
    }
}
