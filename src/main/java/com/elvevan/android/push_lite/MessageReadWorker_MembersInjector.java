/*
 * Static helpers that write the worker's pushRepo and configuration fields directly, so those
 * fields cannot be private. LibComponent's inject(MessageReadWorker) is the method that calls
 * them.
 */
package com.elvevan.android.push_lite;

import com.elvevan.android.push_lite.repo.config.Configuration;
import com.elvevan.android.push_lite.repo.push.PushRepo;

/**
 * Sets the @Inject fields of MessageReadWorker for the Dagger components.
 */
public final class MessageReadWorker_MembersInjector {
  private MessageReadWorker_MembersInjector() {
  }

  public static void injectPushRepo(MessageReadWorker instance, PushRepo pushRepo) {
    instance.pushRepo = pushRepo;
  }

  public static void injectConfiguration(MessageReadWorker instance, Configuration configuration) {
    instance.configuration = configuration;
  }
}
