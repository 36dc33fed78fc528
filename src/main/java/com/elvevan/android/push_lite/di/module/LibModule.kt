/*
 * Acts as the root module. It exposes the Context it was constructed with to the graph and binds
 * IPushController to InnerPushControllerImpl, built over the PushRepo.
 */
package com.elvevan.android.push_lite.di.module

import android.content.Context
import com.elvevan.android.push_lite.IPushController
import com.elvevan.android.push_lite.InnerPushControllerImpl
import com.elvevan.android.push_lite.repo.push.PushRepo
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
@Suppress("TooManyFunctions")
class LibModule(private val context: Context) {

    @Singleton
    @Provides
    fun provideContext(): Context = context

    @Singleton
    @Provides
    fun providePushController(context: Context,
                              pushRepoImpl: PushRepo
    ): IPushController {
        return InnerPushControllerImpl(context, pushRepoImpl)
    }
}
