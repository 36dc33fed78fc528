package com.elvevan.android.push_lite.di.module;

import com.elvevan.android.push_lite.repo.push.PushRepo;
import com.elvevan.android.push_lite.repo.push.local.PreferenceStore;
import com.elvevan.android.push_lite.repo.push.remote.LitePushApi;

import ia.a_2;

import q9.b_2;

/**
 * get() pulls from pushApiProvider first, then from preferenceStoreProvider. Each call builds a
 * PushRepo anew through the module, since nothing is cached here.
 */
public final class DataModule_ProvidePushRepoFactory implements a_2 {
  private final DataModule module;

  private final a_2<LitePushApi> pushApiProvider;

  private final a_2<PreferenceStore> preferenceStoreProvider;

  /**
   * Holding providers rather than values means the API and the store are only requested when get()
   * runs.
   */
  public DataModule_ProvidePushRepoFactory(
      DataModule module,
      a_2<LitePushApi> pushApiProvider,
      a_2<PreferenceStore> preferenceStoreProvider) {
    this.module = module;
    this.pushApiProvider = pushApiProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
  }

  @Override
  public PushRepo get() {
    return providePushRepo(module, pushApiProvider.get(), preferenceStoreProvider.get());
  }

  public static DataModule_ProvidePushRepoFactory create(
      DataModule module,
      a_2<LitePushApi> pushApiProvider,
      a_2<PreferenceStore> preferenceStoreProvider) {
    return new DataModule_ProvidePushRepoFactory(module, pushApiProvider, preferenceStoreProvider);
  }

  public static PushRepo providePushRepo(
      DataModule instance, LitePushApi pushApi, PreferenceStore preferenceStore) {
    return b_2.d(instance.providePushRepo(pushApi, preferenceStore));
  }
}
