/*
 * Builds a NotificationDispatcher by passing a Context, a PushSettingsManager and a
 * NotificationMapper to NotificationModule.provideNotificationDispatcher. All three inputs are
 * held as providers and resolved only in get(). The settings-manager and mapper types are the ones
 * the settings-manager and mapper factories in this package produce. Each get() repeats every
 * lookup and the module call.
 */
package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.event.PushSettingsManager;
import com.elvevan.android.push_lite.notification.dispatcher.NotificationDispatcher;
import com.elvevan.android.push_lite.notification.mapper.NotificationMapper;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class NotificationModule_ProvideNotificationDispatcherFactory implements Provider {
  private final NotificationModule module;

  private final Provider<Context> contextProvider;

  private final Provider<PushSettingsManager> pushSettingsManagerProvider;

  /**
   * Resolved last in get(), after the Context and the settings manager.
   */
  private final Provider<NotificationMapper> mapperProvider;

  public NotificationModule_ProvideNotificationDispatcherFactory(
      NotificationModule module,
      Provider<Context> contextProvider,
      Provider<PushSettingsManager> pushSettingsManagerProvider,
      Provider<NotificationMapper> mapperProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.pushSettingsManagerProvider = pushSettingsManagerProvider;
    this.mapperProvider = mapperProvider;
  }

  @Override
  public NotificationDispatcher get() {
    // Java evaluates these arguments left to right, so a failing settings-manager provider stops
    // the mapper from being requested.
    return provideNotificationDispatcher(
        module,
        contextProvider.get(),
        pushSettingsManagerProvider.get(),
        mapperProvider.get());
  }

  /**
   * Static counterpart of the constructor, taking the providers in the same order.
   */
  public static NotificationModule_ProvideNotificationDispatcherFactory create(
      NotificationModule module,
      Provider<Context> contextProvider,
      Provider<PushSettingsManager> pushSettingsManagerProvider,
      Provider<NotificationMapper> mapperProvider) {
    return new NotificationModule_ProvideNotificationDispatcherFactory(
        module, contextProvider, pushSettingsManagerProvider, mapperProvider);
  }

  /**
   * Usable directly with the values already in hand. The module's result passes through Preconditions.checkNotNullFromProvides.
   */
  public static NotificationDispatcher provideNotificationDispatcher(
      NotificationModule instance,
      Context context,
      PushSettingsManager pushSettingsManager,
      NotificationMapper mapper) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideNotificationDispatcher(context, pushSettingsManager, mapper));
  }
}
