package ru.lorravel.app.mvvm.views.activities;

import android.content.Intent;

import androidx.biometric.BiometricPrompt;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.PinCodeType;
import ru.lorravel.app.mvvm.viewmodels.CredentialsViewModel;
import ru.lorravel.app.mvvm.views.fragments.EnterPasswordFragment;

/**
 * Activity for entering the user's password and refreshing fingerprint protection.
 */

public class CredentialsActivity extends AbstractSingleFragmentActivityWithToolbar<CredentialsViewModel> {
    //Exit animation slides the screen to the bottom
    @Override
    protected int exitingAnimation() {
        return R.anim.slide_out_to_bottom;
    }

    //Display action bar back action as "Close"
    @Override
    protected int getActionBarBackActionDrawable() {
        return R.drawable.icon_toolbar_close;
    }

    @Override
    protected void onBeforeFinishPayControlActivity() {
        super.onBeforeFinishPayControlActivity();
        //Resetting handles if fingerprint reset is still required
        if(mViewModel.isFingerprintResetRequired()) {
            mViewModel.resetHandlesBeforeFinish();
        }
    }

    //Handling UI on each state
    @Override
    protected void onViewModelStateReceived(int state) {
        switch (state) {
            case 2:
                //Credentials accepted, returning the user
                Intent intent = new Intent();
                intent.putExtra("data_user", mViewModel.getUser());
                finishWithResult(intent);
                break;
            case 1:
                //Asking for the password
                setTitle(R.string.credentials_title_password);

                mViewModel.setPinCodeType(PinCodeType.ENTER_CREDENTIALS);

                //Showing the fragment for entering PIN
                showFragment(new EnterPasswordFragment());
                break;
            case 3:
                //In case if there has been fingerprint changes, we need to refresh it
                requireFingerprint(
                        getString(R.string.common_title_fingerprint_required),
                        getString(R.string.credentials_message_reset_fingerprint),
                        getString(R.string.common_action_use_password_only),
                        mViewModel.getCryptoObject(),
                        new FingerprintCallback() {
                            @Override
                            public void onCancelled(int errorCode) {
                                CredentialsActivity.this.onBackPressed();
                            }

                            @Override
                            public void onError(String errorMessage) {
                                showSnackBar(errorMessage);
                            }

                            @Override
                            public void onSuccess(BiometricPrompt.CryptoObject cryptoObject) {
                                mViewModel.tryProtectKeyWithNewFingerprint(cryptoObject);
                            }
                        });
        }
    }

    @Override
    public Class<CredentialsViewModel> getViewModelClass() {
        return CredentialsViewModel.class;
    }
}
