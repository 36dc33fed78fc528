package com.elvevan.android.push_lite.notification.dispatcher.proxy

import android.content.Context
import com.elvevan.android.push_lite.di.DaggerInjector
import com.elvevan.android.push_lite.notification.dispatcher.NotificationDispatcher
import javax.inject.Inject

/**
 * Gives code outside the push graph, such as PushBroadcastReceiver, the notification dispatcher.
 */
internal class LiteProxyDispatcher(context: Context) {

    @Inject
    lateinit var notificationDispatcher: NotificationDispatcher

    init {
        DaggerInjector.getOrCreatePushComponent(context).inject(this)
    }
}
