/*
 * Calls the module's provideNotificationGenerator with the context and returns the result.
 * Dagger's checkNotNullFromProvides throws a NullPointerException if the module returns null, so
 * no null generator reaches the graph.
 */
package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.notification.NotificationGenerator;

import dagger.internal.Preconditions;

/**
 * Builds a NotificationGenerator through the module on each call.
 */
public final class NotificationModule_ProvideNotificationGeneratorFactory {
  private NotificationModule_ProvideNotificationGeneratorFactory() {
  }

  public static NotificationGenerator provideNotificationGenerator(
      NotificationModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.provideNotificationGenerator(context));
  }
}
