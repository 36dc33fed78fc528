package com.elvevan.android.push_lite.di.module;

import ia.a_2;

import q9.b_2;

import xd.a0_2;

/**
 * The only factory here with no providers. get() depends on the module alone and calls
 * provideOkHttpClient each time.
 */
public final class ImageModule_ProvideOkHttpClientFactory implements a_2 {
  private final ImageModule module;

  public ImageModule_ProvideOkHttpClientFactory(ImageModule module) {
    this.module = module;
  }

  @Override
  public a0_2 get() {
    return provideOkHttpClient(module);
  }

  public static ImageModule_ProvideOkHttpClientFactory create(ImageModule module) {
    return new ImageModule_ProvideOkHttpClientFactory(module);
  }

  public static a0_2 provideOkHttpClient(ImageModule instance) {
    return b_2.d(instance.provideOkHttpClient());
  }
}
