package com.elvevan.android.push_lite;

import com.elvevan.android.push_lite.repo.config.Configuration;

/**
 * Sets the @Inject fields of NotificationHandlingActivity for the Dagger components.
 */
public final class NotificationHandlingActivity_MembersInjector {
  private NotificationHandlingActivity_MembersInjector() {
  }

  public static void injectConfiguration(NotificationHandlingActivity instance, Configuration configuration) {
    instance.configuration = configuration;
  }
}
