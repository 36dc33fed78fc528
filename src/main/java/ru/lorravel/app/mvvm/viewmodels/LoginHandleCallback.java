/*
 * Connects a LoginViewModel to CheckHandleCallback so that a valid handle runs the decline-login
 * step. The credentials hook does nothing, and the quiet-request hook returns false through
 * CheckHandleCallbacks.
 */
package ru.lorravel.app.mvvm.viewmodels;

public final class LoginHandleCallback implements AbstractViewModelWithUser.CheckHandleCallback {
    public final LoginViewModel loginViewModel;

    public LoginHandleCallback(LoginViewModel loginViewModel) {
        this.loginViewModel = loginViewModel;
    }

    @Override
    public final void onHandleValid() {
        LoginViewModel.runDeclineLoginTransaction(loginViewModel);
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
