/*
 * Hosts the login flow one fragment at a time: state 1 shows the key list, state 3 the login
 * transaction, and state 2 removes the current fragment. Once credentials are confirmed, the login
 * transaction is processed again. The toolbar starts with the login title and a close icon, and
 * the screen slides out to the bottom when it exits.
 */
package ru.lorravel.app.mvvm.views.activities;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.viewmodels.LoginViewModel;
import ru.lorravel.app.mvvm.views.fragments.KeysToLoginFragment;
import ru.lorravel.app.mvvm.views.fragments.LoginTransactionFragment;

public class LoginActivity extends AbstractSingleFragmentActivityWithToolbar<LoginViewModel> {
    @Override
    public Class<LoginViewModel> getViewModelClass() {
        return LoginViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        switch (state) {
            case 2:
                removeCurrentFragment();
                break;
            case 3:
                showFragment(new LoginTransactionFragment());
                break;
            case 1:
                showFragment(new KeysToLoginFragment());
                break;
        }
    }

    @Override
    protected int exitingAnimation() {
        return R.anim.slide_out_to_bottom;
    }

    @Override
    protected String initialTitle() {
        return getString(R.string.login_title);
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        mViewModel.retryProcessLoginTransaction();
    }

    @Override
    protected int getActionBarBackActionDrawable() {
        return R.drawable.icon_toolbar_close;
    }
}
