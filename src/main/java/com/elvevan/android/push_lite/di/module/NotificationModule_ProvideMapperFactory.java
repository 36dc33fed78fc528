package com.elvevan.android.push_lite.di.module;

import com.elvevan.android.push_lite.image.ImageDownloaderRepo;
import com.elvevan.android.push_lite.notification.mapper.NotificationMapper;

import ia.a_2;

import q9.b_2;

/**
 * Each get() asks imageDownloaderRepoProvider for a repo and hands it to the module for a new
 * NotificationMapper. Nothing is kept between calls.
 */
public final class NotificationModule_ProvideMapperFactory implements a_2 {
  private final NotificationModule module;

  private final a_2<ImageDownloaderRepo> imageDownloaderRepoProvider;

  public NotificationModule_ProvideMapperFactory(
      NotificationModule module, a_2<ImageDownloaderRepo> imageDownloaderRepoProvider) {
    this.module = module;
    this.imageDownloaderRepoProvider = imageDownloaderRepoProvider;
  }

  @Override
  public NotificationMapper get() {
    return provideMapper(module, imageDownloaderRepoProvider.get());
  }

  public static NotificationModule_ProvideMapperFactory create(
      NotificationModule module, a_2<ImageDownloaderRepo> imageDownloaderRepoProvider) {
    return new NotificationModule_ProvideMapperFactory(module, imageDownloaderRepoProvider);
  }

  /**
   * Direct path for a caller that already holds an ImageDownloaderRepo.
   */
  public static NotificationMapper provideMapper(
      NotificationModule instance, ImageDownloaderRepo imageDownloaderRepo) {
    return b_2.d(instance.provideMapper(imageDownloaderRepo));
  }
}
