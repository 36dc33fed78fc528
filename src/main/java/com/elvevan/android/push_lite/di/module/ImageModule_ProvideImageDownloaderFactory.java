/*
 * Produces an ImageDownloaderRepo from a Context, a LocalImageSource and a RemoteImageSource. The
 * factory keeps one provider per input and resolves all three only when get() runs. It then passes
 * them through the static method to ImageModule.provideImageDownloader. Because both image sources
 * come from their own providers, every get() also triggers whatever work those providers do.
 */
package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.image.ImageDownloaderRepo;
import com.elvevan.android.push_lite.image.LocalImageSource;
import com.elvevan.android.push_lite.image.RemoteImageSource;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class ImageModule_ProvideImageDownloaderFactory implements Provider {
  private final ImageModule module;

  private final Provider<Context> contextProvider;

  private final Provider<LocalImageSource> localImageSourceProvider;

  private final Provider<RemoteImageSource> remoteImageSourceProvider;

  public ImageModule_ProvideImageDownloaderFactory(
      ImageModule module,
      Provider<Context> contextProvider,
      Provider<LocalImageSource> localImageSourceProvider,
      Provider<RemoteImageSource> remoteImageSourceProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.localImageSourceProvider = localImageSourceProvider;
    this.remoteImageSourceProvider = remoteImageSourceProvider;
  }

  @Override
  public ImageDownloaderRepo get() {
    // Arguments resolve left to right: the Context, then the local source, then the remote source.
    // An exception from an earlier provider means the later ones are never asked.
    return provideImageDownloader(
        module,
        contextProvider.get(),
        localImageSourceProvider.get(),
        remoteImageSourceProvider.get());
  }

  /**
   * Does the same as calling the constructor with these providers in the same order.
   */
  public static ImageModule_ProvideImageDownloaderFactory create(
      ImageModule module,
      Provider<Context> contextProvider,
      Provider<LocalImageSource> localImageSourceProvider,
      Provider<RemoteImageSource> remoteImageSourceProvider) {
    return new ImageModule_ProvideImageDownloaderFactory(
        module, contextProvider, localImageSourceProvider, remoteImageSourceProvider);
  }

  /**
   * Direct entry for callers that already hold both sources. The module's result goes through
   * Preconditions.checkNotNullFromProvides.
   */
  public static ImageDownloaderRepo provideImageDownloader(
      ImageModule instance,
      Context context,
      LocalImageSource localImageResource,
      RemoteImageSource remoteImageResource) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideImageDownloader(context, localImageResource, remoteImageResource));
  }
}
