/*
 * Supplies a LocalImageSource by passing a Context, fetched from its provider at get() time, to
 * ImageModule.provideLocalImageResource. Both the provider path and the direct static path end in
 * the same null check.
 */
package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.image.LocalImageSource;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class ImageModule_ProvideLocalImageResourceFactory implements Provider {
  private final ImageModule module;

  private final Provider<Context> contextProvider;

  public ImageModule_ProvideLocalImageResourceFactory(
      ImageModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LocalImageSource get() {
    return provideLocalImageResource(module, contextProvider.get());
  }

  public static ImageModule_ProvideLocalImageResourceFactory create(
      ImageModule module, Provider<Context> contextProvider) {
    return new ImageModule_ProvideLocalImageResourceFactory(module, contextProvider);
  }

  /**
   * A null source from the module makes Preconditions.checkNotNullFromProvides throw instead of
   * returning it.
   */
  public static LocalImageSource provideLocalImageResource(ImageModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.provideLocalImageResource(context));
  }
}
