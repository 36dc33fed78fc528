package com.elvevan.android.push_lite.event;

/**
 * Hands the notification dispatcher the handler of the SDK's events.
 */
public interface SettingsManager {
    EventHandler getLibEventHandler();
}
