// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which no registry here
// serves: the service is a plain android Service, and the token is one random id per process.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
}

class FirebaseMessaging private constructor() {
    private val id = UUID.randomUUID().toString()
    val token: Task<String> get() = Task(Result.success(id))

    companion object {
        private val instance = FirebaseMessaging()
        fun getInstance() = instance
    }
}
