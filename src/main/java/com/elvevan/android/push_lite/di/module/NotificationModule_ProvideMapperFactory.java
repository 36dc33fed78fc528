/*
 * Produces a NotificationMapper by handing an ImageDownloaderRepo to
 * NotificationModule.provideMapper. The repo is taken from its provider only when get() runs and
 * is not kept. Each get() therefore requests a repo again before calling the module.
 */
package com.elvevan.android.push_lite.di.module;

import com.elvevan.android.push_lite.image.ImageDownloaderRepo;
import com.elvevan.android.push_lite.notification.mapper.NotificationMapper;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class NotificationModule_ProvideMapperFactory implements Provider {
  private final NotificationModule module;

  private final Provider<ImageDownloaderRepo> imageDownloaderRepoProvider;

  public NotificationModule_ProvideMapperFactory(
      NotificationModule module, Provider<ImageDownloaderRepo> imageDownloaderRepoProvider) {
    this.module = module;
    this.imageDownloaderRepoProvider = imageDownloaderRepoProvider;
  }

  @Override
  public NotificationMapper get() {
    return provideMapper(module, imageDownloaderRepoProvider.get());
  }

  public static NotificationModule_ProvideMapperFactory create(
      NotificationModule module, Provider<ImageDownloaderRepo> imageDownloaderRepoProvider) {
    return new NotificationModule_ProvideMapperFactory(module, imageDownloaderRepoProvider);
  }

  /**
   * Serves a caller that already has a repo built; a null mapper from the module fails
   * Preconditions.checkNotNullFromProvides.
   */
  public static NotificationMapper provideMapper(
      NotificationModule instance, ImageDownloaderRepo imageDownloaderRepo) {
    return Preconditions.checkNotNullFromProvides(instance.provideMapper(imageDownloaderRepo));
  }
}
