/*
 * Obtains an OkHttpClient from ImageModule.provideOkHttpClient, which takes no arguments, so the
 * module is this factory's only state. Each get() calls the module again, and this factory caches
 * nothing.
 */
package com.elvevan.android.push_lite.di.module;

import javax.inject.Provider;

import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class ImageModule_ProvideOkHttpClientFactory implements Provider {
  private final ImageModule module;

  public ImageModule_ProvideOkHttpClientFactory(ImageModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(module);
  }

  public static ImageModule_ProvideOkHttpClientFactory create(ImageModule module) {
    return new ImageModule_ProvideOkHttpClientFactory(module);
  }

  /**
   * A null client fails Preconditions.checkNotNullFromProvides.
   */
  public static OkHttpClient provideOkHttpClient(ImageModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideOkHttpClient());
  }
}
