/*
 * Declares the notification graph's outputs (the notifier, dispatcher, generator and mapper, plus
 * the configuration) and fills the @Inject fields of the three classes it takes.
 */
package com.elvevan.android.push_lite.di.component;

import com.elvevan.android.push_lite.PushSenderWorker;
import com.elvevan.android.push_lite.event.PushSettingsManager;
import com.elvevan.android.push_lite.notification.NotificationGenerator;
import com.elvevan.android.push_lite.notification.creator.NewPushMessageNotifier;
import com.elvevan.android.push_lite.notification.dispatcher.NotificationDispatcher;
import com.elvevan.android.push_lite.notification.dispatcher.proxy.LiteProxyDispatcher;
import com.elvevan.android.push_lite.notification.mapper.NotificationMapper;
import com.elvevan.android.push_lite.repo.config.Configuration;

/**
 * The notification graph (HandlerModule, NotificationModule) on top of a LibComponent, built by
 * DaggerPushComponent.
 */
public interface PushComponent {
    Configuration configuration();

    NewPushMessageNotifier newPushMessageNotifier();

    NotificationDispatcher notificationDispatcher();

    NotificationGenerator notificationGenerator();

    NotificationMapper notificationMapper();

    /**
     * LiteProxyDispatcher's init block calls this through DaggerInjector.getOrCreatePushComponent,
     * which is how PushBroadcastReceiver reaches hideByAction.
     */
    void inject(LiteProxyDispatcher liteProxyDispatcher);

    /**
     * Sets the eventHandler field through PushSettingsManager_MembersInjector.
     */
    void inject(PushSettingsManager pushSettingsManager);

    void inject(PushSenderWorker pushSenderWorker);
}
