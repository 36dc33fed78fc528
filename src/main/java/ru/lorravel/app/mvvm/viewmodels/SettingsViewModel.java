/*
 * View model for the settings screen. Once base initialization succeeds, it posts
 * READY_TO_SHOW_SETTINGS for the view to act on; a failed initialization posts nothing and returns
 * false.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.content.Intent;

public class SettingsViewModel extends AbstractPayControlViewModel {
    
    public static final int READY_TO_SHOW_SETTINGS = 1;
    public static final int READY_TO_OPEN_PRIVACY_POLICY = 2;
    
    @Override
    public boolean initialize(Intent intent)
    {
        if (super.initialize(intent)) {
            postState(READY_TO_SHOW_SETTINGS);
            return true;
        }
        return false;
    }
}
