/*
 * Keeps a time offset in seconds in the default shared preferences and adds it to the system
 * clock, caching the stored value under a lock. Both writes and preference-change notifications
 * clear the cache, so the next read loads the value again.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class TimeCorrectionPrefs implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final Object lock = new Object();
    private final SharedPreferences preferences;
    private Integer cachedSeconds;
    private Integer cachedMinutes;

    protected TimeCorrectionPrefs(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    protected long getCorrectedTimeMillis() {
        // For example, a stored correction of -30 gives the current time minus 30000 ms.
        return System.currentTimeMillis() + (getCorrectionSeconds() * 1000L);
    }

    protected void setCorrectionSeconds(int seconds) {
        synchronized (lock) {
            preferences.edit().putInt("timeCorrectionSeconds", seconds).apply();
            // apply updates the in-memory preferences at once, so clearing the cache lets the next
            // read return the new value.
            cachedSeconds = null;
        }
    }

    protected long getCorrectedTimeSeconds() {
        return Utilities.toSeconds(getCorrectedTimeMillis());
    }

    protected int getCorrectionSeconds() {
        synchronized (lock) {
            if (cachedSeconds != null) {
                return cachedSeconds;
            }

            // the value may have been stored as a string
            try {
                cachedSeconds = preferences.getInt("timeCorrectionSeconds", 0);
            } catch (ClassCastException e) {
                // A non-numeric string makes Integer.valueOf throw NumberFormatException, which
                // reaches the caller.
                cachedSeconds = Integer.valueOf(preferences.getString("timeCorrectionSeconds", "0"));
            }

            return cachedSeconds;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A notification with a null key is ignored and leaves both caches as they are.
        if (key == null) {
            return;
        }

        if (key.equals("timeCorrectionMinutes")) {
            cachedMinutes = null;
        }

        if (key.equals("timeCorrectionSeconds")) {
            cachedSeconds = null;
        }
    }
}
