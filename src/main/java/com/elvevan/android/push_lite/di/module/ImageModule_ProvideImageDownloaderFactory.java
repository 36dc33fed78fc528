package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.image.ImageDownloaderRepo;
import com.elvevan.android.push_lite.image.LocalImageSource;
import com.elvevan.android.push_lite.image.RemoteImageSource;

import ia.a_2;

import q9.b_2;

/**
 * Combines three inputs. get() asks the Context, local source and remote source providers in that
 * order, so a failure in an earlier provider stops the later ones from being asked.
 */
public final class ImageModule_ProvideImageDownloaderFactory implements a_2 {
  private final ImageModule module;

  private final a_2<Context> contextProvider;

  private final a_2<LocalImageSource> localImageSourceProvider;

  private final a_2<RemoteImageSource> remoteImageSourceProvider;

  /**
   * Nothing is fetched at construction. The remote source, and whatever it needs, is only
   * requested when get() is called.
   */
  public ImageModule_ProvideImageDownloaderFactory(
      ImageModule module,
      a_2<Context> contextProvider,
      a_2<LocalImageSource> localImageSourceProvider,
      a_2<RemoteImageSource> remoteImageSourceProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.localImageSourceProvider = localImageSourceProvider;
    this.remoteImageSourceProvider = remoteImageSourceProvider;
  }

  @Override
  public ImageDownloaderRepo get() {
    return provideImageDownloader(
        module,
        contextProvider.get(),
        localImageSourceProvider.get(),
        remoteImageSourceProvider.get());
  }

  public static ImageModule_ProvideImageDownloaderFactory create(
      ImageModule module,
      a_2<Context> contextProvider,
      a_2<LocalImageSource> localImageSourceProvider,
      a_2<RemoteImageSource> remoteImageSourceProvider) {
    return new ImageModule_ProvideImageDownloaderFactory(
        module, contextProvider, localImageSourceProvider, remoteImageSourceProvider);
  }

  /**
   * Direct entry for callers that already hold both sources. The module's result goes through
   * b_2.d.
   */
  public static ImageDownloaderRepo provideImageDownloader(
      ImageModule instance,
      Context context,
      LocalImageSource localImageResource,
      RemoteImageSource remoteImageResource) {
    return b_2.d(
        instance.provideImageDownloader(context, localImageResource, remoteImageResource));
  }
}
