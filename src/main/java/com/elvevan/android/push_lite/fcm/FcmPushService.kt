package com.elvevan.android.push_lite.fcm

import androidx.core.os.bundleOf
import com.elvevan.android.push_lite.PushSenderWorker
import com.elvevan.android.push_lite.RegistrationWorker
import com.elvevan.android.push_lite.ServicePushClient
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Firebase's messaging service: keeps each new token and registers it, and hands each push to
 * PushSenderWorker. The app's subclass is declared in its manifest for
 * com.google.firebase.MESSAGING_EVENT.
 */
open class FcmPushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        ServicePushClient.saveToken(applicationContext, PNS_NAME, token)
        RegistrationWorker.register(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        PushSenderWorker.onNewPush(applicationContext, PNS_NAME, bundleOf(*message.data.toList().toTypedArray()))
    }

    companion object {
        const val PNS_NAME = "gcm"
    }
}
