/*
 * Connects a LoginViewModel to CheckHandleCallback so that a valid handle runs the confirm-login
 * step. The credentials hook does nothing, and the quiet-request hook returns false through the
 * CheckHandleCallbacks defaults.
 */
package ru.lorravel.app.mvvm.viewmodels;

public final class LoginRefreshCallback implements AbstractViewModelWithUser.CheckHandleCallback {
    public final LoginViewModel loginViewModel;

    public LoginRefreshCallback(LoginViewModel loginViewModel) {
        this.loginViewModel = loginViewModel;
    }

    @Override
    public final void onHandleValid() {
        LoginViewModel.runConfirmLoginTransaction(loginViewModel);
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
