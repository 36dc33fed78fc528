/*
 * Produces the IdsStorage that DataModule.providePendingProcessingStore makes from a Context.
 * get() pulls the Context from the stored provider at call time and passes it to the static
 * method, so both the provider path and the direct path share one null check.
 */
package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.repo.push.local.messages.idsstorage.IdsStorage;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class DataModule_ProvidePendingProcessingStoreFactory implements Provider {
  private final DataModule module;

  private final Provider<Context> contextProvider;

  public DataModule_ProvidePendingProcessingStoreFactory(
      DataModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public IdsStorage get() {
    return providePendingProcessingStore(module, contextProvider.get());
  }

  public static DataModule_ProvidePendingProcessingStoreFactory create(
      DataModule module, Provider<Context> contextProvider) {
    return new DataModule_ProvidePendingProcessingStoreFactory(module, contextProvider);
  }

  /**
   * Takes the Context directly; a null IdsStorage from the module fails
   * Preconditions.checkNotNullFromProvides rather than reaching the caller.
   */
  public static IdsStorage providePendingProcessingStore(DataModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.providePendingProcessingStore(context));
  }
}
