/*
 * Builds a NewPushMessageNotifier by passing a Context, a NotificationGenerator and an
 * ImageDownloaderRepo to NotificationModule.provideNewPushMessageNotifier. The factory stores one
 * provider per input and resolves them only inside get(), so making the factory creates none of
 * the three. The mapper factory in this package asks for the same ImageDownloaderRepo type, but
 * each factory asks its own provider, and nothing in this class shares a repo between them.
 */
package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.image.ImageDownloaderRepo;
import com.elvevan.android.push_lite.notification.NotificationGenerator;
import com.elvevan.android.push_lite.notification.creator.NewPushMessageNotifier;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class NotificationModule_ProvideNewPushMessageNotifierFactory implements Provider {
  private final NotificationModule module;

  private final Provider<Context> contextProvider;

  /**
   * Supplies the generator argument; get() requests it after the Context and before the image
   * repo.
   */
  private final Provider<NotificationGenerator> notificationGeneratorProvider;

  private final Provider<ImageDownloaderRepo> imageDownloaderRepoProvider;

  public NotificationModule_ProvideNewPushMessageNotifierFactory(
      NotificationModule module,
      Provider<Context> contextProvider,
      Provider<NotificationGenerator> notificationGeneratorProvider,
      Provider<ImageDownloaderRepo> imageDownloaderRepoProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.notificationGeneratorProvider = notificationGeneratorProvider;
    this.imageDownloaderRepoProvider = imageDownloaderRepoProvider;
  }

  @Override
  public NewPushMessageNotifier get() {
    // Providers resolve left to right: Context, generator, then image repo. All three are asked
    // again on every call.
    return provideNewPushMessageNotifier(
        module,
        contextProvider.get(),
        notificationGeneratorProvider.get(),
        imageDownloaderRepoProvider.get());
  }

  /**
   * Takes the providers in the same order as the constructor.
   */
  public static NotificationModule_ProvideNewPushMessageNotifierFactory create(
      NotificationModule module,
      Provider<Context> contextProvider,
      Provider<NotificationGenerator> notificationGeneratorProvider,
      Provider<ImageDownloaderRepo> imageDownloaderRepoProvider) {
    return new NotificationModule_ProvideNewPushMessageNotifierFactory(
        module,
        contextProvider,
        notificationGeneratorProvider,
        imageDownloaderRepoProvider);
  }

  /**
   * Passes its three values to the module in the same order and returns the result after Preconditions.checkNotNullFromProvides.
   */
  public static NewPushMessageNotifier provideNewPushMessageNotifier(
      NotificationModule instance,
      Context context,
      NotificationGenerator notificationGenerator,
      ImageDownloaderRepo imageDownloaderRepo) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideNewPushMessageNotifier(
            context, notificationGenerator, imageDownloaderRepo));
  }
}
