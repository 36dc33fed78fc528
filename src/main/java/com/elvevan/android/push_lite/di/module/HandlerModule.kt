/*
 * Provides one EventHandler per component, built from the injected Context.
 */
package com.elvevan.android.push_lite.di.module

import android.content.Context
import com.elvevan.android.push_lite.event.EventHandler
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
internal class HandlerModule {

    @Provides
    @Singleton
    fun provideEventHandler(context: Context): EventHandler =
        EventHandler(context)
}
