/*
 * Connects a KeyInfoViewModel to CheckHandleCallback. A valid handle runs the view model's
 * change-protection step through its static runner, and the other two hooks use the
 * CheckHandleCallbacks defaults, which do nothing and return false.
 */
package ru.lorravel.app.mvvm.viewmodels;

public final class KeyInfoHandleCallback implements AbstractViewModelWithUser.CheckHandleCallback {
    public final KeyInfoViewModel keyInfoViewModel;

    public KeyInfoHandleCallback(KeyInfoViewModel keyInfoViewModel) {
        this.keyInfoViewModel = keyInfoViewModel;
    }

    @Override
    public final void onHandleValid() {
        KeyInfoViewModel.runChangeProtectionMethodLambda(keyInfoViewModel);
    }

    @Override
    public void onCredentialsRequested() {
        CheckHandleCallbacks.requestCredentials(this);
    }

    @Override
    public boolean performOnlineRequestQuietly() {
        return CheckHandleCallbacks.performOnlineRequestQuietly(this);
    }
}
