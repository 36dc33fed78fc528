/*
 * Provides the push data layer. The PushRepo combines the remote API with the preference store,
 * and the preference store is driven by Configuration. Two IdsStorage instances are each backed by
 * their own private SharedPreferences file. They share a type, so @Named qualifiers let consumers
 * pick the processed or the pending-processing storage. Every binding here is @Singleton, so there
 * is one instance of each per component.
 */
package com.elvevan.android.push_lite.di.module

import android.content.Context
import com.elvevan.android.push_lite.repo.config.Configuration
import com.elvevan.android.push_lite.repo.push.LitePushRepoImpl
import com.elvevan.android.push_lite.repo.push.PushRepo
import com.elvevan.android.push_lite.repo.push.local.LitePreferenceStore
import com.elvevan.android.push_lite.repo.push.local.PreferenceStore
import com.elvevan.android.push_lite.repo.push.local.messages.idsstorage.IdsStorage
import com.elvevan.android.push_lite.repo.push.local.messages.idsstorage.IdsStorageDefault
import com.elvevan.android.push_lite.repo.push.local.messages.idsstorage.IdsStorageProcessed
import com.elvevan.android.push_lite.repo.push.remote.LitePushApi
import dagger.Module
import dagger.Provides
import javax.inject.Named
import javax.inject.Singleton

@Module
class DataModule {

    @Provides
    @Singleton
    fun providePushRepo(pushApi: LitePushApi,
                        preferenceStore: PreferenceStore): PushRepo =
        LitePushRepoImpl(pushApi, preferenceStore)

    @Provides
    @Singleton
    @Named(TYPE_PENDING_PROCESSED)
    fun provideProcessedStore(context: Context): IdsStorage {
        val authority = PENDING_PROCESSED_PUSH_IDS_STORAGE_AUTHORITY
        // The file name is the authority constant, which differs from the other store's, so the
        // two id sets never share a file. MODE_PRIVATE limits the file to this app.
        val sharedPreferences =
            context.getSharedPreferences(authority, Context.MODE_PRIVATE)
        return IdsStorageProcessed(sharedPreferences, TYPE_PENDING_PROCESSED)
    }

    @Provides
    @Singleton
    @Named(TYPE_PENDING_PROCESSING)
    fun providePendingProcessingStore(context: Context): IdsStorage {
        val authority = PENDING_PROCESSING_PUSH_IDS_STORAGE_AUTHORITY
        val sharedPreferences =
            context.getSharedPreferences(authority, Context.MODE_PRIVATE)
        // This anonymous subclass only overrides tag and otherwise behaves as IdsStorageDefault.
        // The processed store uses IdsStorageProcessed instead.
        return object : IdsStorageDefault(sharedPreferences, TYPE_PENDING_PROCESSING) {
            override val tag = "PushCashStorage"
        }
    }

    @Provides
    @Singleton
    fun providePreferenceStore(context: Context,
                               configuration: Configuration): PreferenceStore =
        LitePreferenceStore(context, configuration)

    /**
     * The authority constants are used as SharedPreferences file names. Renaming one points its
     * store at a new, empty file, and any ids saved under the old name are no longer read.
     */
    companion object {
        const val PENDING_PROCESSING_PUSH_IDS_STORAGE_AUTHORITY =
            "pendingProcessingPushIdsStorageAuthority"
        const val TYPE_PENDING_PROCESSING = "typePendingProcessing"
        const val PENDING_PROCESSED_PUSH_IDS_STORAGE_AUTHORITY =
            "pendingProcessedPushIdsStorageAuthority"
        const val TYPE_PENDING_PROCESSED = "typePendingProcessed"
        const val PENDING_PROCESSING_PUSH_IDS_STORAGE = "PendingProcessingPushIdsStorage"
        const val PENDING_PROCESSED_PUSH_IDS_STORAGE = "PendingProcessedPushIdsStorage"
    }
}
