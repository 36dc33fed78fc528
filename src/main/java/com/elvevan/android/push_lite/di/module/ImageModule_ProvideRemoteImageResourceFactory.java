package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.image.RemoteImageSource;
import com.elvevan.android.push_lite.repo.config.Configuration;

import ia.a_2;

import q9.b_2;

import xd.a0_2;

/**
 * get() asks for the Context, then the a0_2 value, then the Configuration, left to right. Each
 * call builds a new RemoteImageSource through the module.
 */
public final class ImageModule_ProvideRemoteImageResourceFactory implements a_2 {
  private final ImageModule module;

  private final a_2<Context> contextProvider;

  private final a_2<a0_2> okHttpClientProvider;

  private final a_2<Configuration> configurationProvider;

  /**
   * Keeps providers only. The a0_2 value and the Configuration are first requested inside get().
   */
  public ImageModule_ProvideRemoteImageResourceFactory(
      ImageModule module,
      a_2<Context> contextProvider,
      a_2<a0_2> okHttpClientProvider,
      a_2<Configuration> configurationProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public RemoteImageSource get() {
    return provideRemoteImageResource(
        module, contextProvider.get(), okHttpClientProvider.get(), configurationProvider.get());
  }

  public static ImageModule_ProvideRemoteImageResourceFactory create(
      ImageModule module,
      a_2<Context> contextProvider,
      a_2<a0_2> okHttpClientProvider,
      a_2<Configuration> configurationProvider) {
    return new ImageModule_ProvideRemoteImageResourceFactory(
        module, contextProvider, okHttpClientProvider, configurationProvider);
  }

  /**
   * Passes all three values to the module unchanged, then returns the result through b_2.d.
   */
  public static RemoteImageSource provideRemoteImageResource(
      ImageModule instance,
      Context context,
      a0_2 okHttpClient,
      Configuration configuration) {
    return b_2.d(instance.provideRemoteImageResource(context, okHttpClient, configuration));
  }
}
