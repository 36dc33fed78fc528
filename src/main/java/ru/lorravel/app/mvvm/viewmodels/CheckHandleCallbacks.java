/*
 * Supplies shared default bodies for the CheckHandleCallback hooks: the quiet online request
 * always returns false and the credentials request does nothing.
 */
package ru.lorravel.app.mvvm.viewmodels;

// Default behaviour shared by CheckHandleCallback implementations
public final class CheckHandleCallbacks {
    public static boolean performOnlineRequestQuietly(AbstractViewModelWithUser.CheckHandleCallback callback) {
        return false;
    }

    public static void requestCredentials(AbstractViewModelWithUser.CheckHandleCallback callback) {
    }
}
