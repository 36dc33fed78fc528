/*
 * Runs a migration screen without a toolbar, switching on view-model states. State 1 shows the
 * migration fragment and state 3 the password creation fragment. States 2 and 4 require a
 * fingerprint: state 2 unlocks handles with the resulting crypto object, and state 4 encrypts the
 * new password with it.
 */
package ru.lorravel.app.mvvm.views.activities;

import androidx.biometric.BiometricPrompt;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.viewmodels.MigrationViewModel;
import ru.lorravel.app.mvvm.views.fragments.CreatePasswordForMigrationFragment;
import ru.lorravel.app.mvvm.views.fragments.MigrationFragment;

public class MigrationActivity extends AbstractSingleFragmentActivityWithoutToolbar<MigrationViewModel> {
    @Override
    public Class<MigrationViewModel> getViewModelClass() {
        return MigrationViewModel.class;
    }

    @Override
    protected int exitingAnimation() {
        return R.anim.slide_out_to_bottom;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        switch (state) {
            case 3:
                showFragment(new CreatePasswordForMigrationFragment());
                break;
            // Cancelling with error code 13 leaves the screen through back, while other cancel
            // codes leave the prompt dismissed with no further action. Errors are shown as a
            // snackbar and do not end the flow.
            case 2:
                requireFingerprint(
                        getString(R.string.common_title_fingerprint_required),
                        getString(R.string.migration_message_fingerprint_required_to_unlock_handles),
                        getString(R.string.common_action_close),
                        mViewModel.getCryptoObject(),
                        new FingerprintCallback() {
                            @Override
                            public void onSuccess(BiometricPrompt.CryptoObject result) {
                                mViewModel.tryUnlockHandles(result);
                            }

                            @Override
                            public void onCancelled(int errorCode) {
                                if (errorCode == 13) {
                                    onBackPressed();
                                }
                            }

                            @Override
                            public void onError(String errorMessage) {
                                showSnackBar(errorMessage);
                            }
                        });
                break;
            // The negative button reads "use password only".
            case 4:
                requireFingerprint(
                        getString(R.string.common_title_fingerprint_required),
                        getString(R.string.migration_message_fingerprint_required_to_finish),
                        getString(R.string.common_action_use_password_only),
                        mViewModel.getCryptoObject(),
                        new FingerprintCallback() {
                            @Override
                            public void onSuccess(BiometricPrompt.CryptoObject result) {
                                mViewModel.tryEncryptPassword(result);
                            }

                            @Override
                            public void onCancelled(int errorCode) {
                                if (errorCode == 13) {
                                    mViewModel.clearSensitiveDataAndFinish();
                                } else {
                                    mViewModel.postState(4);
                                }
                            }

                            @Override
                            public void onError(String errorMessage) {
                                showSnackBar(errorMessage);
                            }
                        });
                break;
            case 1:
                showFragment(new MigrationFragment());
                break;
        }
    }
}
