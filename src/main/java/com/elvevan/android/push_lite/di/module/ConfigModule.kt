/*
 * Supplies the Configuration, as a LiteConfiguration, and a PushSettingsManager, one instance of
 * each per scoped component. Both are built from a Context that this module does not provide, so
 * the component that includes it must supply one.
 */
package com.elvevan.android.push_lite.di.module

import android.content.Context
import com.elvevan.android.push_lite.event.PushSettingsManager
import com.elvevan.android.push_lite.repo.config.Configuration
import com.elvevan.android.push_lite.repo.config.LiteConfiguration
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
internal class ConfigModule {

    @Provides
    @Singleton
    fun provideConfiguration(context: Context): Configuration =
        LiteConfiguration(context)

    @Provides
    @Singleton
    fun provideSettingsManager(context: Context): PushSettingsManager =
        PushSettingsManager(context)
}
