package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.image.ImageDownloaderRepo;
import com.elvevan.android.push_lite.notification.NotificationGenerator;
import com.elvevan.android.push_lite.notification.creator.NewPushMessageNotifier;

import ia.a_2;

import q9.b_2;

/**
 * get() requests the Context, then the NotificationGenerator, then the ImageDownloaderRepo, and a
 * failing provider stops the later ones. The notifier is built anew on every call.
 */
public final class NotificationModule_ProvideNewPushMessageNotifierFactory implements a_2 {
  private final NotificationModule module;

  private final a_2<Context> contextProvider;

  private final a_2<NotificationGenerator> notificationGeneratorProvider;

  private final a_2<ImageDownloaderRepo> imageDownloaderRepoProvider;

  /**
   * Stores providers only, so the generator and the repo are not requested until get() runs.
   */
  public NotificationModule_ProvideNewPushMessageNotifierFactory(
      NotificationModule module,
      a_2<Context> contextProvider,
      a_2<NotificationGenerator> notificationGeneratorProvider,
      a_2<ImageDownloaderRepo> imageDownloaderRepoProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.notificationGeneratorProvider = notificationGeneratorProvider;
    this.imageDownloaderRepoProvider = imageDownloaderRepoProvider;
  }

  @Override
  public NewPushMessageNotifier get() {
    return provideNewPushMessageNotifier(
        module,
        contextProvider.get(),
        notificationGeneratorProvider.get(),
        imageDownloaderRepoProvider.get());
  }

  public static NotificationModule_ProvideNewPushMessageNotifierFactory create(
      NotificationModule module,
      a_2<Context> contextProvider,
      a_2<NotificationGenerator> notificationGeneratorProvider,
      a_2<ImageDownloaderRepo> imageDownloaderRepoProvider) {
    return new NotificationModule_ProvideNewPushMessageNotifierFactory(
        module,
        contextProvider,
        notificationGeneratorProvider,
        imageDownloaderRepoProvider);
  }

  /**
   * Passes its three values to the module in the same order and returns the result after b_2.d.
   */
  public static NewPushMessageNotifier provideNewPushMessageNotifier(
      NotificationModule instance,
      Context context,
      NotificationGenerator notificationGenerator,
      ImageDownloaderRepo imageDownloaderRepo) {
    return b_2.d(
        instance.provideNewPushMessageNotifier(
            context, notificationGenerator, imageDownloaderRepo));
  }
}
