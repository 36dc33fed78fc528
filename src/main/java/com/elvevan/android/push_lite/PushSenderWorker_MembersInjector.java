/*
 * Static helpers that write the worker's repository, configuration, dispatcher and waiting-id
 * store fields directly. PushComponent, not LibComponent, declares inject(PushSenderWorker), the
 * method that calls them.
 */
package com.elvevan.android.push_lite;

import com.elvevan.android.push_lite.notification.dispatcher.NotificationDispatcher;
import com.elvevan.android.push_lite.repo.config.Configuration;
import com.elvevan.android.push_lite.repo.push.PushRepo;
import com.elvevan.android.push_lite.repo.push.local.messages.idsstorage.IdsStorage;

/**
 * Sets the @Inject fields of PushSenderWorker for the Dagger components.
 */
public final class PushSenderWorker_MembersInjector {
  private PushSenderWorker_MembersInjector() {
  }

  public static void injectPushRepo(PushSenderWorker instance, PushRepo pushRepo) {
    instance.pushRepo = pushRepo;
  }

  public static void injectConfiguration(PushSenderWorker instance, Configuration configuration) {
    instance.configuration = configuration;
  }

  public static void injectNotificationDispatcher(PushSenderWorker instance, NotificationDispatcher notificationDispatcher) {
    instance.notificationDispatcher = notificationDispatcher;
  }

  /**
   * Only the waiting-id store is set here: unlike MessageReceiverWorker, this worker receives no
   * processed-id store.
   */
  public static void injectWaitingPushIdsStorage(PushSenderWorker instance, IdsStorage waitingPushIdsStorage) {
    instance.waitingPushIdsStorage = waitingPushIdsStorage;
  }
}
