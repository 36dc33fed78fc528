/*
 * Builds the network side of the push flow. PushNetworkManager is created from Context,
 * PreferenceStore and Configuration. LitePushApiImpl then takes those same three plus that
 * manager. Both are @Singleton, so the API and any other consumer share one network manager per
 * component.
 */
package com.elvevan.android.push_lite.di.module

import android.content.Context
import com.elvevan.android.push_lite.repo.config.Configuration
import com.elvevan.android.push_lite.repo.push.local.PreferenceStore
import com.elvevan.android.push_lite.repo.push.remote.LitePushApi
import com.elvevan.android.push_lite.repo.push.remote.LitePushApiImpl
import com.elvevan.android.push_lite.repo.push.remote.PushNetworkManager
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class NetworkModule {

    @Provides
    @Singleton
    fun provideNetworkManager(context: Context,
                              preferenceStore: PreferenceStore,
                              configuration: Configuration) =
        PushNetworkManager(context, preferenceStore, configuration)

    @Provides
    @Singleton
    fun providePushApi(context: Context,
                       preferenceStore: PreferenceStore,
                       configuration: Configuration,
                       pushNetworkManager: PushNetworkManager): LitePushApi {
        return LitePushApiImpl(
            context,
            preferenceStore,
            configuration,
            pushNetworkManager
        )
    }
}
