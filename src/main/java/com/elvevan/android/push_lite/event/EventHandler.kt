/*
 * Forwards push events to a notifier taken from the shared push component. A hide action cancels
 * the notification by message id, and a new message posts a notification.
 */
package com.elvevan.android.push_lite.event

import android.content.Context
import com.elvevan.android.push_lite.di.DaggerInjector
import com.elvevan.android.push_lite.notification.creator.NewPushMessageNotifier
import com.elvevan.android.push_lite.notification.entity.PushNotification

internal open class EventHandler(context: Context) {

    /**
     * Resolved once, when the handler is built.
     */
    private var messageNotifier: NewPushMessageNotifier = DaggerInjector
        .getOrCreatePushComponent(context)
        .newPushMessageNotifier()

    open fun onHidePushMessageByAction(messageId: String) {
        messageNotifier.cancel(messageId)
    }

    open fun onNewPushMessage(message: PushNotification) {
        messageNotifier.notify(message)
    }
}
