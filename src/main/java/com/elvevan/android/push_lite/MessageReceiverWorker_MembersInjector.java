/*
 * Static helpers that write each dependency straight into the worker's field. The class has no
 * instances, and LibComponent's inject(MessageReceiverWorker) calls these helpers on each worker
 * it is given.
 */
package com.elvevan.android.push_lite;

import com.elvevan.android.push_lite.repo.config.Configuration;
import com.elvevan.android.push_lite.repo.push.PushRepo;
import com.elvevan.android.push_lite.repo.push.local.messages.idsstorage.IdsStorage;

/**
 * Sets the @Inject fields of MessageReceiverWorker for the Dagger components.
 */
public final class MessageReceiverWorker_MembersInjector {
  private MessageReceiverWorker_MembersInjector() {
  }

  public static void injectConfiguration(MessageReceiverWorker instance, Configuration configuration) {
    instance.configuration = configuration;
  }

  public static void injectPushRepo(MessageReceiverWorker instance, PushRepo pushRepo) {
    instance.pushRepo = pushRepo;
  }

  /**
   * This method and the next both take an IdsStorage, so the compiler cannot catch one store being
   * passed where the other belongs, and waiting ids and processed ids would then mix.
   */
  public static void injectWaitingPushIdsStorage(MessageReceiverWorker instance, IdsStorage waitingPushIdsStorage) {
    instance.waitingPushIdsStorage = waitingPushIdsStorage;
  }

  public static void injectPushProcessedIdsStorage(MessageReceiverWorker instance, IdsStorage pushProcessedIdsStorage) {
    instance.pushProcessedIdsStorage = pushProcessedIdsStorage;
  }

  public static void injectPushController(MessageReceiverWorker instance, IPushController pushController) {
    instance.pushController = pushController;
  }
}
