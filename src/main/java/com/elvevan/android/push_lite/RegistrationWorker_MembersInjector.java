/*
 * Static helpers that write the worker's pushRepo and configuration fields directly.
 * LibComponent's inject(RegistrationWorker) calls them, so these two fields are all the worker
 * receives.
 */
package com.elvevan.android.push_lite;

import com.elvevan.android.push_lite.repo.config.Configuration;
import com.elvevan.android.push_lite.repo.push.PushRepo;

/**
 * Sets the @Inject fields of RegistrationWorker for the Dagger components.
 */
public final class RegistrationWorker_MembersInjector {
  private RegistrationWorker_MembersInjector() {
  }

  public static void injectPushRepo(RegistrationWorker instance, PushRepo pushRepo) {
    instance.pushRepo = pushRepo;
  }

  public static void injectConfiguration(RegistrationWorker instance, Configuration configuration) {
    instance.configuration = configuration;
  }
}
