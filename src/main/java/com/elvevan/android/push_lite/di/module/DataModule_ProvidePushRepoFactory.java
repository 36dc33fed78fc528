/*
 * Builds a PushRepo by handing a LitePushApi and a PreferenceStore to DataModule.providePushRepo.
 * Unlike most factories here, it takes no Context directly. Both inputs come from other providers,
 * so each get() first runs whatever work those providers do to produce an API object and a store,
 * and only then makes the repo.
 */
package com.elvevan.android.push_lite.di.module;

import com.elvevan.android.push_lite.repo.push.PushRepo;
import com.elvevan.android.push_lite.repo.push.local.PreferenceStore;
import com.elvevan.android.push_lite.repo.push.remote.LitePushApi;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class DataModule_ProvidePushRepoFactory implements Provider {
  private final DataModule module;

  private final Provider<LitePushApi> pushApiProvider;

  private final Provider<PreferenceStore> preferenceStoreProvider;

  public DataModule_ProvidePushRepoFactory(
      DataModule module,
      Provider<LitePushApi> pushApiProvider,
      Provider<PreferenceStore> preferenceStoreProvider) {
    this.module = module;
    this.pushApiProvider = pushApiProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
  }

  @Override
  public PushRepo get() {
    // The API provider is resolved before the store provider, and both are asked again on every
    // get().
    return providePushRepo(module, pushApiProvider.get(), preferenceStoreProvider.get());
  }

  public static DataModule_ProvidePushRepoFactory create(
      DataModule module,
      Provider<LitePushApi> pushApiProvider,
      Provider<PreferenceStore> preferenceStoreProvider) {
    return new DataModule_ProvidePushRepoFactory(module, pushApiProvider, preferenceStoreProvider);
  }

  public static PushRepo providePushRepo(
      DataModule instance, LitePushApi pushApi, PreferenceStore preferenceStore) {
    return Preconditions.checkNotNullFromProvides(instance.providePushRepo(pushApi, preferenceStore));
  }
}
