package com.my.tracker;

import android.app.Application;

/**
 * Stand-in for the MyTracker attribution SDK (not served by any registry). It keeps the listener
 * and the SDK key; with no attribution service behind it, no deferred deep link ever arrives.
 */
public final class MyTracker {
    /** A deferred deep link the attribution service found for this install. */
    public static final class MyTrackerAttribution {
        private final String deeplink;

        public MyTrackerAttribution(String deeplink) {
            this.deeplink = deeplink;
        }

        public String getDeeplink() {
            return deeplink;
        }
    }

    public interface AttributionListener {
        void onReceiveAttribution(MyTrackerAttribution attribution);
    }

    private static boolean sDebugMode;
    private static AttributionListener sAttributionListener;
    private static String sSdkKey;

    private MyTracker() {
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static void setAttributionListener(AttributionListener listener) {
        sAttributionListener = listener;
    }

    public static void initTracker(String sdkKey, Application application) {
        sSdkKey = sdkKey;
    }
}
