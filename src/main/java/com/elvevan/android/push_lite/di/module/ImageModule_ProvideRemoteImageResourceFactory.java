package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.image.RemoteImageSource;
import com.elvevan.android.push_lite.repo.config.Configuration;

import javax.inject.Provider;

import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

/**
 * get() asks for the Context, then the OkHttpClient value, then the Configuration, left to right. Each
 * call builds a new RemoteImageSource through the module.
 */
public final class ImageModule_ProvideRemoteImageResourceFactory implements Provider {
  private final ImageModule module;

  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Configuration> configurationProvider;

  /**
   * Keeps providers only. The OkHttpClient value and the Configuration are first requested inside get().
   */
  public ImageModule_ProvideRemoteImageResourceFactory(
      ImageModule module,
      Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<Configuration> configurationProvider) {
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
      Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<Configuration> configurationProvider) {
    return new ImageModule_ProvideRemoteImageResourceFactory(
        module, contextProvider, okHttpClientProvider, configurationProvider);
  }

  /**
   * Passes all three values to the module unchanged, then returns the result through Preconditions.checkNotNullFromProvides.
   */
  public static RemoteImageSource provideRemoteImageResource(
      ImageModule instance,
      Context context,
      OkHttpClient okHttpClient,
      Configuration configuration) {
    return Preconditions.checkNotNullFromProvides(instance.provideRemoteImageResource(context, okHttpClient, configuration));
  }
}
