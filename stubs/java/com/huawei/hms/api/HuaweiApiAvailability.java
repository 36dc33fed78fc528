// Stand-in for HMS Core's availability check (Huawei's HMS is not served on Maven Central): only
// the members the app calls. This device has no HMS Core.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    /** HMS Core is not installed. */
    public static final int SERVICE_MISSING = 1;

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
