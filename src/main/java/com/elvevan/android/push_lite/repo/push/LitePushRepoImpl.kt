/*
 * Holds the remote API and the preference store given at construction, and returns those same
 * instances on every call.
 */
package com.elvevan.android.push_lite.repo.push

import com.elvevan.android.push_lite.repo.push.local.PreferenceStore
import com.elvevan.android.push_lite.repo.push.remote.LitePushApi

internal class LitePushRepoImpl(
    private val pushApi: LitePushApi,
    private val preferenceStore: PreferenceStore
) : PushRepo {

    override fun getLocalPreferences(): PreferenceStore = preferenceStore

    override fun getRemoteApi(): LitePushApi = pushApi
}
