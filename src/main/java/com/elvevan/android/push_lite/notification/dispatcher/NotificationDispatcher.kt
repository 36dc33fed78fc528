package com.elvevan.android.push_lite.notification.dispatcher

import android.os.Bundle
import com.elvevan.android.push_lite.notification.entity.PushAction

interface NotificationDispatcher {
    /** Removes the notification that the action belongs to. */
    fun hideByAction(pushAction: PushAction)

    /** Shows a push payload as a notification. */
    fun processRemoteMessage(bundle: Bundle)
}
