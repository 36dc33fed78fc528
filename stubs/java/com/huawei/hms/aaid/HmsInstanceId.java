// Stand-in for HMS Core's instance id (Huawei's HMS is not served on Maven Central): only the
// members the app calls. This device has no HMS Core, so there is no token to hand out.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {
    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    /** The push token for the app id; null here, as on a device without HMS Core. */
    public String getToken(String appId, String scope) {
        return null;
    }
}
