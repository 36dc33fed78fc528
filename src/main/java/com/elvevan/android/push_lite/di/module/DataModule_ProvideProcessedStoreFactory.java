/*
 * Yields the IdsStorage made by DataModule.provideProcessedStore from a Context. The
 * pending-processing factory in this package returns the same IdsStorage type; the two differ only
 * in which module method they call. A change meant for one store must therefore go in the matching
 * factory.
 */
package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.repo.push.local.messages.idsstorage.IdsStorage;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class DataModule_ProvideProcessedStoreFactory implements Provider {
  private final DataModule module;

  private final Provider<Context> contextProvider;

  public DataModule_ProvideProcessedStoreFactory(
      DataModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public IdsStorage get() {
    return provideProcessedStore(module, contextProvider.get());
  }

  public static DataModule_ProvideProcessedStoreFactory create(
      DataModule module, Provider<Context> contextProvider) {
    return new DataModule_ProvideProcessedStoreFactory(module, contextProvider);
  }

  /**
   * A null result from the module throws at Preconditions.checkNotNullFromProvides.
   */
  public static IdsStorage provideProcessedStore(DataModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.provideProcessedStore(context));
  }
}
