/*
 * Produces a PushNetworkManager from a Context, a PreferenceStore and a Configuration, passed in
 * that order to NetworkModule.provideNetworkManager. The factory stores a provider for each input
 * and defers every lookup to get(), so the store and configuration used are whatever their
 * providers return at that moment. Its output type is one of the inputs the push-API factory in
 * this package asks for.
 */
package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.repo.config.Configuration;
import com.elvevan.android.push_lite.repo.push.local.PreferenceStore;
import com.elvevan.android.push_lite.repo.push.remote.PushNetworkManager;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class NetworkModule_ProvideNetworkManagerFactory implements Provider {
  private final NetworkModule module;

  private final Provider<Context> contextProvider;

  private final Provider<PreferenceStore> preferenceStoreProvider;

  private final Provider<Configuration> configurationProvider;

  public NetworkModule_ProvideNetworkManagerFactory(
      NetworkModule module,
      Provider<Context> contextProvider,
      Provider<PreferenceStore> preferenceStoreProvider,
      Provider<Configuration> configurationProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public PushNetworkManager get() {
    // Arguments resolve left to right: Context, then PreferenceStore, then Configuration. A
    // failure in one provider keeps the later ones from being asked.
    return provideNetworkManager(
        module, contextProvider.get(), preferenceStoreProvider.get(), configurationProvider.get());
  }

  /**
   * Static counterpart of the constructor, taking the providers in the same order.
   */
  public static NetworkModule_ProvideNetworkManagerFactory create(
      NetworkModule module,
      Provider<Context> contextProvider,
      Provider<PreferenceStore> preferenceStoreProvider,
      Provider<Configuration> configurationProvider) {
    return new NetworkModule_ProvideNetworkManagerFactory(
        module, contextProvider, preferenceStoreProvider, configurationProvider);
  }

  /**
   * Callers holding all three values can call this directly. The module's result goes through
   * Preconditions.checkNotNullFromProvides.
   */
  public static PushNetworkManager provideNetworkManager(
      NetworkModule instance,
      Context context,
      PreferenceStore preferenceStore,
      Configuration configuration) {
    return Preconditions.checkNotNullFromProvides(instance.provideNetworkManager(context, preferenceStore, configuration));
  }
}
