package com.elvevan.android.push_lite.notification.dispatcher.proxy;

import com.elvevan.android.push_lite.notification.dispatcher.NotificationDispatcher;

/**
 * Sets the @Inject fields of LiteProxyDispatcher for the Dagger components.
 */
public final class LiteProxyDispatcher_MembersInjector {
  private LiteProxyDispatcher_MembersInjector() {
  }

  public static void injectNotificationDispatcher(LiteProxyDispatcher instance, NotificationDispatcher notificationDispatcher) {
    instance.notificationDispatcher = notificationDispatcher;
  }
}
