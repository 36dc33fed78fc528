/*
 * Passes push events to the library's event handler on the main thread. hideByAction posts the
 * action's messageId through a main-looper Handler. processRemoteMessage maps the Bundle on an IO
 * coroutine and then delivers the message from a child coroutine on Main.
 */
package com.elvevan.android.push_lite.notification.dispatcher

import android.content.Context
import android.os.Bundle
import android.os.Handler
import com.elvevan.android.push_lite.event.SettingsManager
import com.elvevan.android.push_lite.notification.entity.PushAction
import com.elvevan.android.push_lite.notification.mapper.NotificationMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class LiteNotificationDispatcher(
    private val context: Context,
    private val pushSettingsManager: SettingsManager,
    private val mapper: NotificationMapper
) : NotificationDispatcher {
    private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun hideByAction(pushAction: PushAction) {
        // Posting to the main looper runs the callback on the main thread, whatever thread calls
        // this.
        Handler(context.mainLooper).post {
            pushSettingsManager.libEventHandler.onHidePushMessageByAction(
                pushAction.messageId
            )
        }
    }

    override fun processRemoteMessage(bundle: Bundle) {
        ioScope.launch {
            val message = mapper.map(bundle)
            // This child coroutine belongs to ioScope, so only the delivery runs on Main and the
            // mapping stays on IO.
            launch(Dispatchers.Main) {
                pushSettingsManager.libEventHandler.onNewPushMessage(message)
            }
        }
    }
}
