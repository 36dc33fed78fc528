package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.repo.config.Configuration;
import com.elvevan.android.push_lite.repo.push.local.PreferenceStore;
import com.elvevan.android.push_lite.repo.push.remote.PushNetworkManager;

import ia.a_2;

import q9.b_2;

/**
 * get() requests the Context, then the PreferenceStore, then the Configuration, left to right. A
 * failure in one provider stops the later ones, and no manager is built.
 */
public final class NetworkModule_ProvideNetworkManagerFactory implements a_2 {
  private final NetworkModule module;

  private final a_2<Context> contextProvider;

  private final a_2<PreferenceStore> preferenceStoreProvider;

  private final a_2<Configuration> configurationProvider;

  /**
   * Nothing is resolved here, so the store and configuration only have to be available once get()
   * runs.
   */
  public NetworkModule_ProvideNetworkManagerFactory(
      NetworkModule module,
      a_2<Context> contextProvider,
      a_2<PreferenceStore> preferenceStoreProvider,
      a_2<Configuration> configurationProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public PushNetworkManager get() {
    return provideNetworkManager(
        module, contextProvider.get(), preferenceStoreProvider.get(), configurationProvider.get());
  }

  public static NetworkModule_ProvideNetworkManagerFactory create(
      NetworkModule module,
      a_2<Context> contextProvider,
      a_2<PreferenceStore> preferenceStoreProvider,
      a_2<Configuration> configurationProvider) {
    return new NetworkModule_ProvideNetworkManagerFactory(
        module, contextProvider, preferenceStoreProvider, configurationProvider);
  }

  /**
   * Callers holding all three values can call this directly. The module's result goes through
   * b_2.d.
   */
  public static PushNetworkManager provideNetworkManager(
      NetworkModule instance,
      Context context,
      PreferenceStore preferenceStore,
      Configuration configuration) {
    return b_2.d(instance.provideNetworkManager(context, preferenceStore, configuration));
  }
}
