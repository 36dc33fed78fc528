/*
 * Wires the notification stack. NotificationMapper and NewPushMessageNotifier both use the
 * ImageDownloaderRepo, and the notifier also takes NotificationGenerator.
 * LiteNotificationDispatcher combines PushSettingsManager with the mapper. Method order here does
 * not matter, because Dagger resolves provideNotificationGenerator before the notifier from the
 * dependency graph.
 */
package com.elvevan.android.push_lite.di.module

import android.content.Context
import com.elvevan.android.push_lite.event.PushSettingsManager
import com.elvevan.android.push_lite.image.ImageDownloaderRepo
import com.elvevan.android.push_lite.notification.NotificationGenerator
import com.elvevan.android.push_lite.notification.creator.NewPushMessageNotifier
import com.elvevan.android.push_lite.notification.dispatcher.LiteNotificationDispatcher
import com.elvevan.android.push_lite.notification.dispatcher.NotificationDispatcher
import com.elvevan.android.push_lite.notification.mapper.NotificationMapper
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
internal class NotificationModule {

    @Provides
    @Singleton
    fun provideMapper(imageDownloaderRepo: ImageDownloaderRepo): NotificationMapper =
        NotificationMapper(imageDownloaderRepo)

    @Provides
    @Singleton
    fun provideNewPushMessageNotifier(context: Context,
                                      notificationGenerator: NotificationGenerator,
                                      imageDownloaderRepo: ImageDownloaderRepo): NewPushMessageNotifier {
        return NewPushMessageNotifier(context, notificationGenerator, imageDownloaderRepo)
    }

    @Provides
    @Singleton
    fun provideNotificationDispatcher(context: Context,
                                      pushSettingsManager: PushSettingsManager,
                                      mapper: NotificationMapper): NotificationDispatcher {
        return LiteNotificationDispatcher(context, pushSettingsManager, mapper)
    }

    @Provides
    @Singleton
    fun provideNotificationGenerator(context: Context): NotificationGenerator {
        return NotificationGenerator(context)
    }
}
