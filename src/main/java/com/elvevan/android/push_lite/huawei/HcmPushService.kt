/*
 * Saves each HMS token under the name hcm and starts registration. It also forwards the data map
 * of each incoming message, as a Bundle of string extras, to PushSenderWorker.
 */
package com.elvevan.android.push_lite.huawei

import androidx.core.os.bundleOf
import com.elvevan.android.push_lite.PushSenderWorker
import com.elvevan.android.push_lite.RegistrationWorker
import com.elvevan.android.push_lite.ServicePushClient
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

/**
 * HMS's messaging service: keeps each new token and registers it, and hands each push to
 * PushSenderWorker.
 */
open class HcmPushService : HmsMessageService() {

    override fun onNewToken(token: String) {
        // Saving before registering lets a ServicePushClient named hcm find this token in its
        // preferences rather than fetching one.
        ServicePushClient.saveToken(applicationContext, PNS_NAME, token)
        RegistrationWorker.register(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        PushSenderWorker.onNewPush(applicationContext, PNS_NAME, bundleOf(*message.dataOfMap.toList().toTypedArray()))
    }

    companion object {
        const val PNS_NAME = "hcm"
    }
}
