package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.IPushController;
import com.elvevan.android.push_lite.repo.push.PushRepo;

import ia.a_2;

import q9.b_2;

/**
 * get() takes a Context and then a PushRepo, in that order, and asks the module for a new
 * IPushController each time. Nothing is cached here.
 */
public final class LibModule_ProvidePushControllerFactory implements a_2 {
  private final LibModule module;

  private final a_2<Context> contextProvider;

  private final a_2<PushRepo> pushRepoImplProvider;

  /**
   * Construction stores only providers. The PushRepo is resolved again on each get().
   */
  public LibModule_ProvidePushControllerFactory(
      LibModule module, a_2<Context> contextProvider, a_2<PushRepo> pushRepoImplProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.pushRepoImplProvider = pushRepoImplProvider;
  }

  @Override
  public IPushController get() {
    return providePushController(module, contextProvider.get(), pushRepoImplProvider.get());
  }

  public static LibModule_ProvidePushControllerFactory create(
      LibModule module, a_2<Context> contextProvider, a_2<PushRepo> pushRepoImplProvider) {
    return new LibModule_ProvidePushControllerFactory(module, contextProvider, pushRepoImplProvider);
  }

  public static IPushController providePushController(
      LibModule instance, Context context, PushRepo pushRepo) {
    return b_2.d(instance.providePushController(context, pushRepo));
  }
}
