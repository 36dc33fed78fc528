package com.elvevan.android.push_lite.repo.push;

import com.elvevan.android.push_lite.repo.push.local.PreferenceStore;
import com.elvevan.android.push_lite.repo.push.remote.LitePushApi;

/**
 * The SDK's data: what the device keeps, and the push server.
 */
public interface PushRepo {
    PreferenceStore getLocalPreferences();

    LitePushApi getRemoteApi();
}
