package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.repo.config.Configuration;
import com.elvevan.android.push_lite.repo.push.local.PreferenceStore;
import com.elvevan.android.push_lite.repo.push.remote.LitePushApi;
import com.elvevan.android.push_lite.repo.push.remote.PushNetworkManager;

import ia.a_2;

import q9.b_2;

/**
 * Needs the PushNetworkManager in addition to the three inputs that
 * NetworkModule_ProvideNetworkManagerFactory takes. get() asks its four providers in declaration
 * order.
 */
public final class NetworkModule_ProvidePushApiFactory implements a_2 {
  private final NetworkModule module;

  private final a_2<Context> contextProvider;

  private final a_2<PreferenceStore> preferenceStoreProvider;

  private final a_2<Configuration> configurationProvider;

  private final a_2<PushNetworkManager> pushNetworkManagerProvider;

  /**
   * Only references are stored. Each get() asks every provider again, so the API and its network
   * manager are built per call unless a provider reuses them.
   */
  public NetworkModule_ProvidePushApiFactory(
      NetworkModule module,
      a_2<Context> contextProvider,
      a_2<PreferenceStore> preferenceStoreProvider,
      a_2<Configuration> configurationProvider,
      a_2<PushNetworkManager> pushNetworkManagerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.configurationProvider = configurationProvider;
    this.pushNetworkManagerProvider = pushNetworkManagerProvider;
  }

  @Override
  public LitePushApi get() {
    return providePushApi(
        module,
        contextProvider.get(),
        preferenceStoreProvider.get(),
        configurationProvider.get(),
        pushNetworkManagerProvider.get());
  }

  public static NetworkModule_ProvidePushApiFactory create(
      NetworkModule module,
      a_2<Context> contextProvider,
      a_2<PreferenceStore> preferenceStoreProvider,
      a_2<Configuration> configurationProvider,
      a_2<PushNetworkManager> pushNetworkManagerProvider) {
    return new NetworkModule_ProvidePushApiFactory(
        module,
        contextProvider,
        preferenceStoreProvider,
        configurationProvider,
        pushNetworkManagerProvider);
  }

  /**
   * Argument order here must match NetworkModule.providePushApi: context, store, configuration,
   * then network manager. The result goes through b_2.d.
   */
  public static LitePushApi providePushApi(
      NetworkModule instance,
      Context context,
      PreferenceStore preferenceStore,
      Configuration configuration,
      PushNetworkManager pushNetworkManager) {
    return b_2.d(
        instance.providePushApi(
            context, preferenceStore, configuration, pushNetworkManager));
  }
}
