/*
 * Assembles image loading. An OkHttpClient with 10-second connect and read timeouts feeds
 * RemoteImageSource, and that source is passed together with LocalImageSource to
 * ImageDownloaderRepoImpl. All four are @Singleton, so remote fetches in a component share one
 * client and its connection pool.
 */
package com.elvevan.android.push_lite.di.module

import android.content.Context
import com.elvevan.android.push_lite.image.ImageDownloaderRepo
import com.elvevan.android.push_lite.image.ImageDownloaderRepoImpl
import com.elvevan.android.push_lite.image.LocalImageSource
import com.elvevan.android.push_lite.image.RemoteImageSource
import com.elvevan.android.push_lite.repo.config.Configuration
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
class ImageModule {

    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    @Provides
    @Singleton
    fun provideLocalImageResource(context: Context): LocalImageSource {
        return LocalImageSource(context)
    }

    @Provides
    @Singleton
    fun provideRemoteImageResource(context: Context,
                                   okHttpClient: OkHttpClient,
                                   configuration: Configuration): RemoteImageSource {
        return RemoteImageSource(context, okHttpClient, configuration)
    }

    @Provides
    @Singleton
    fun provideImageDownloader(context: Context,
                               localImageSource: LocalImageSource,
                               remoteImageSource: RemoteImageSource): ImageDownloaderRepo {
        return ImageDownloaderRepoImpl(context, localImageSource, remoteImageSource)
    }

    companion object {
        /**
         * These limits apply to establishing the connection and to each wait for data, not to the
         * whole call. A download that keeps receiving bytes within 10-second gaps can run longer
         * than 10 seconds in total.
         */
        private const val CONNECT_TIMEOUT_IN_SECONDS = 10L
        private const val READ_TIMEOUT_IN_SECONDS = 10L
    }
}
