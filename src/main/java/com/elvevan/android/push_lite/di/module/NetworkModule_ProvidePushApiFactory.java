/*
 * Assembles a LitePushApi from a Context, a PreferenceStore, a Configuration and a
 * PushNetworkManager. Each input sits behind its own provider and is resolved only when get()
 * runs. All four then go through the static method to NetworkModule.providePushApi. Nothing is
 * cached, so every get() repeats all four lookups and the module call.
 */
package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.repo.config.Configuration;
import com.elvevan.android.push_lite.repo.push.local.PreferenceStore;
import com.elvevan.android.push_lite.repo.push.remote.LitePushApi;
import com.elvevan.android.push_lite.repo.push.remote.PushNetworkManager;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class NetworkModule_ProvidePushApiFactory implements Provider {
  private final NetworkModule module;

  private final Provider<Context> contextProvider;

  private final Provider<PreferenceStore> preferenceStoreProvider;

  private final Provider<Configuration> configurationProvider;

  /**
   * Held as a provider like the other inputs, so no network manager is built until get() asks for
   * one.
   */
  private final Provider<PushNetworkManager> pushNetworkManagerProvider;

  public NetworkModule_ProvidePushApiFactory(
      NetworkModule module,
      Provider<Context> contextProvider,
      Provider<PreferenceStore> preferenceStoreProvider,
      Provider<Configuration> configurationProvider,
      Provider<PushNetworkManager> pushNetworkManagerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.configurationProvider = configurationProvider;
    this.pushNetworkManagerProvider = pushNetworkManagerProvider;
  }

  @Override
  public LitePushApi get() {
    // Providers are asked in argument order with the network manager last, so an exception from an
    // earlier provider means no network manager is requested.
    return providePushApi(
        module,
        contextProvider.get(),
        preferenceStoreProvider.get(),
        configurationProvider.get(),
        pushNetworkManagerProvider.get());
  }

  /**
   * Takes the providers in the same order as the constructor and stores them unchanged.
   */
  public static NetworkModule_ProvidePushApiFactory create(
      NetworkModule module,
      Provider<Context> contextProvider,
      Provider<PreferenceStore> preferenceStoreProvider,
      Provider<Configuration> configurationProvider,
      Provider<PushNetworkManager> pushNetworkManagerProvider) {
    return new NetworkModule_ProvidePushApiFactory(
        module,
        contextProvider,
        preferenceStoreProvider,
        configurationProvider,
        pushNetworkManagerProvider);
  }

  /**
   * Argument order here must match NetworkModule.providePushApi: context, store, configuration,
   * then network manager. The result goes through Preconditions.checkNotNullFromProvides.
   */
  public static LitePushApi providePushApi(
      NetworkModule instance,
      Context context,
      PreferenceStore preferenceStore,
      Configuration configuration,
      PushNetworkManager pushNetworkManager) {
    return Preconditions.checkNotNullFromProvides(
        instance.providePushApi(
            context, preferenceStore, configuration, pushNetworkManager));
  }
}
