/*
 * Assembles a PreferenceStore from a Context and a Configuration, each fetched from its own
 * provider when get() runs, and hands both to DataModule.providePreferenceStore through the static
 * method. The Configuration is held as a provider rather than a value, so the store is built with
 * whatever that provider returns at call time. Nothing is cached between calls.
 */
package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.repo.config.Configuration;
import com.elvevan.android.push_lite.repo.push.local.PreferenceStore;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class DataModule_ProvidePreferenceStoreFactory implements Provider {
  private final DataModule module;

  private final Provider<Context> contextProvider;

  private final Provider<Configuration> configurationProvider;

  public DataModule_ProvidePreferenceStoreFactory(
      DataModule module,
      Provider<Context> contextProvider,
      Provider<Configuration> configurationProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public PreferenceStore get() {
    // Java evaluates arguments left to right, so the Context provider is asked before the
    // Configuration provider, and a failure in the first stops the second from being asked.
    return providePreferenceStore(module, contextProvider.get(), configurationProvider.get());
  }

  public static DataModule_ProvidePreferenceStoreFactory create(
      DataModule module,
      Provider<Context> contextProvider,
      Provider<Configuration> configurationProvider) {
    return new DataModule_ProvidePreferenceStoreFactory(module, contextProvider, configurationProvider);
  }

  /**
   * Both arguments go straight to the module, and the result passes through Preconditions.checkNotNullFromProvides.
   */
  public static PreferenceStore providePreferenceStore(
      DataModule instance, Context context, Configuration configuration) {
    return Preconditions.checkNotNullFromProvides(instance.providePreferenceStore(context, configuration));
  }
}
