/*
 * Builds a PushSettingsManager by passing a Context to ConfigModule.provideSettingsManager; the
 * Context is drawn from its provider inside get(). This factory caches nothing, so each get() asks
 * the Context provider and the module again.
 */
package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.event.PushSettingsManager;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class ConfigModule_ProvideSettingsManagerFactory implements Provider {
  private final ConfigModule module;

  private final Provider<Context> contextProvider;

  public ConfigModule_ProvideSettingsManagerFactory(
      ConfigModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public PushSettingsManager get() {
    return provideSettingsManager(module, contextProvider.get());
  }

  public static ConfigModule_ProvideSettingsManagerFactory create(
      ConfigModule module, Provider<Context> contextProvider) {
    return new ConfigModule_ProvideSettingsManagerFactory(module, contextProvider);
  }

  /**
   * Skips the providers; if the module returns null, Preconditions.checkNotNullFromProvides throws
   * instead of returning it.
   */
  public static PushSettingsManager provideSettingsManager(ConfigModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.provideSettingsManager(context));
  }
}
