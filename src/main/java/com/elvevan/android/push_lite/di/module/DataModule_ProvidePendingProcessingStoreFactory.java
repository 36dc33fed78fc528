package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.repo.push.local.messages.idsstorage.IdsStorage;

import ia.a_2;

import q9.b_2;

/**
 * Returns the same IdsStorage type as DataModule_ProvideProcessedStoreFactory. The two are told
 * apart only by which module method is called.
 */
public final class DataModule_ProvidePendingProcessingStoreFactory implements a_2 {
  private final DataModule module;

  private final a_2<Context> contextProvider;

  /**
   * Only stores references. Nothing is resolved until get() runs.
   */
  public DataModule_ProvidePendingProcessingStoreFactory(
      DataModule module, a_2<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public IdsStorage get() {
    return providePendingProcessingStore(module, contextProvider.get());
  }

  public static DataModule_ProvidePendingProcessingStoreFactory create(
      DataModule module, a_2<Context> contextProvider) {
    return new DataModule_ProvidePendingProcessingStoreFactory(module, contextProvider);
  }

  public static IdsStorage providePendingProcessingStore(DataModule instance, Context context) {
    return b_2.d(instance.providePendingProcessingStore(context));
  }
}
