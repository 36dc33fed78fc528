/*
 * Builds an IPushController by passing a Context and a PushRepo to
 * LibModule.providePushController. Both inputs are held as providers and resolved only inside
 * get(). Constructing this factory therefore neither creates a repo nor touches the Context.
 */
package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.IPushController;
import com.elvevan.android.push_lite.repo.push.PushRepo;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class LibModule_ProvidePushControllerFactory implements Provider {
  private final LibModule module;

  private final Provider<Context> contextProvider;

  /**
   * Queried once per get(), after the Context provider.
   */
  private final Provider<PushRepo> pushRepoImplProvider;

  public LibModule_ProvidePushControllerFactory(
      LibModule module, Provider<Context> contextProvider, Provider<PushRepo> pushRepoImplProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.pushRepoImplProvider = pushRepoImplProvider;
  }

  @Override
  public IPushController get() {
    // The Context is fetched first, then the repo, so a failure while building the repo happens
    // after the Context has been obtained.
    return providePushController(module, contextProvider.get(), pushRepoImplProvider.get());
  }

  public static LibModule_ProvidePushControllerFactory create(
      LibModule module, Provider<Context> contextProvider, Provider<PushRepo> pushRepoImplProvider) {
    return new LibModule_ProvidePushControllerFactory(module, contextProvider, pushRepoImplProvider);
  }

  public static IPushController providePushController(
      LibModule instance, Context context, PushRepo pushRepo) {
    return Preconditions.checkNotNullFromProvides(instance.providePushController(context, pushRepo));
  }
}
