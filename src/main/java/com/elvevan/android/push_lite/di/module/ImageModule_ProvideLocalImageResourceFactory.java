package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.image.LocalImageSource;

import ia.a_2;

import q9.b_2;

/**
 * Each get() takes a Context and calls provideLocalImageResource on the module again, with no
 * caching in this class.
 */
public final class ImageModule_ProvideLocalImageResourceFactory implements a_2 {
  private final ImageModule module;

  private final a_2<Context> contextProvider;

  public ImageModule_ProvideLocalImageResourceFactory(
      ImageModule module, a_2<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LocalImageSource get() {
    return provideLocalImageResource(module, contextProvider.get());
  }

  public static ImageModule_ProvideLocalImageResourceFactory create(
      ImageModule module, a_2<Context> contextProvider) {
    return new ImageModule_ProvideLocalImageResourceFactory(module, contextProvider);
  }

  /**
   * Skips the provider when a Context is already at hand.
   */
  public static LocalImageSource provideLocalImageResource(ImageModule instance, Context context) {
    return b_2.d(instance.provideLocalImageResource(context));
  }
}
