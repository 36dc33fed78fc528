/*
 * Drives the key-details screen stack from integer states posted by the view model. Each state
 * pushes, pops or refreshes fragments (details, password creation or entry, PIN change, value
 * entry, error) and adjusts the toolbar title, home icon and options menu to match. Fingerprint
 * suggestions, Drive sign-in and credential confirmation come back as base-activity callbacks that
 * hand their results to the view model. Back navigation posts state 1 to return to details while a
 * sub-screen is on top. With details on top, it finishes with the user or a deletion flag as
 * result extras.
 */
package ru.lorravel.app.mvvm.views.activities;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.google.api.services.drive.Drive;

import androidx.biometric.BiometricPrompt;

import ru.lorravel.app.R;
import ru.lorravel.app.appearance.Theme;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.models.PinCodeType;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.viewmodels.KeyInfoViewModel;
import ru.lorravel.app.mvvm.views.fragments.ChangePINFragment;
import ru.lorravel.app.mvvm.views.fragments.CreatePasswordFragment;
import ru.lorravel.app.mvvm.views.fragments.EnterPasswordFragment;
import ru.lorravel.app.mvvm.views.fragments.EnterValueFragment;
import ru.lorravel.app.mvvm.views.fragments.ErrorFragment;
import ru.lorravel.app.mvvm.views.fragments.KeyInfoFragment;
import ru.lorravel.app.utils.TextTools;

public class KeyInfoActivity extends AbstractSingleFragmentActivityWithToolbar<KeyInfoViewModel> {
    @Override
    public Class<KeyInfoViewModel> getViewModelClass() {
        return KeyInfoViewModel.class;
    }

    @Override
    protected int getActionBarBackActionDrawable() {
        return R.drawable.icon_toolbar_close;
    }

    @Override
    protected int exitingAnimation() {
        return R.anim.slide_out_to_right;
    }

    /**
     * The top fragment is read once here; branches that pop fragments read it again, because the
     * reference goes stale after each removal.
     */
    @Override
    protected void onViewModelStateReceived(int state) {
        Fragment fragment = getCurrentFragment();
        switch (state) {
            // Fingerprint protection is offered only while a password screen is on top. Success
            // protects the key with the returned crypto object, and any decline or failure falls
            // back to saving the user without it.
            case 7:
                if (fragment instanceof CreatePasswordFragment || fragment instanceof EnterPasswordFragment) {
                    suggestUsingFingerprint(mViewModel.getCryptoObject(), getString(R.string.common_message_use_fingerprint), new SuggestFingerprintUsageCallback() {
                        @Override
                        public void onSuccess(BiometricPrompt.CryptoObject result) {
                            mViewModel.protectKeyWithFingerprint(result);
                        }

                        @Override
                        public void onFailure() {
                            mViewModel.trySaveUser();
                        }
                    });
                }
                break;
            // Returns to the details screen. With nothing shown yet, details is the first
            // fragment. A password or PIN screen is popped, and if a CreatePasswordFragment lies
            // beneath it (the first of a create-then-repeat pair), that is popped too, so two pops
            // reach details before its backup info is refreshed.
            case 1:
                setTitle(TextTools.name(mViewModel.getUser()));
                if (fragment == null) {
                    showFragment(new KeyInfoFragment());
                } else if (!(fragment instanceof KeyInfoFragment)) {
                    if (fragment instanceof CreatePasswordFragment || fragment instanceof ChangePINFragment || fragment instanceof EnterPasswordFragment) {
                        removeCurrentFragment(0, R.anim.slide_out_to_right);
                        fragment = getCurrentFragment();
                        if (fragment instanceof CreatePasswordFragment) {
                            removeCurrentFragment(0, R.anim.slide_out_to_right);
                            fragment = getCurrentFragment();
                        }
                        if (fragment instanceof KeyInfoFragment) {
                            ((KeyInfoFragment) fragment).updateBackupInfo();
                        }
                    } else if (fragment instanceof ErrorFragment) {
                        // An error screen is replaced by a fresh details fragment rather than
                        // uncovering an older one.
                        removeCurrentFragment();
                        showFragment(new KeyInfoFragment());
                    } else if (fragment instanceof EnterValueFragment) {
                        removeCurrentFragment(0, R.anim.slide_out_to_right);
                    }

                    // The close icon and menu come back because onCreateOptionsMenu inflates items
                    // only when details is on top.
                    setHomeButton(getActionBarBackActionDrawable());
                    invalidateOptionsMenu();
                }
                break;
            case 3:
                // Acts only when a password screen is on top: the backup password is made on
                // the first and repeated on the second. The first one's prompt is disabled before
                // sign-in is started.
                if (fragment instanceof CreatePasswordFragment || fragment instanceof EnterPasswordFragment) {
                    if (fragment instanceof CreatePasswordFragment) ((CreatePasswordFragment) fragment).disablePrompt();
                    resolveSignIn();
                }
                break;
            // The PIN code type is set to CREATE before the password fragment is pushed, so the
            // fragment finds it already set when it starts.
            case 2:
                setTitle(R.string.key_info_title_backup);
                setHomeButton(R.drawable.icon_back);
                invalidateOptionsMenu();
                mViewModel.setPinCodeType(PinCodeType.CREATE);
                showFragmentAboveExisting(new CreatePasswordFragment(), R.anim.slide_in_from_right, 0);
                break;
            case 4:
                setTitle(null);
                setHomeButton(R.drawable.icon_back);
                invalidateOptionsMenu();
                showFragmentAboveExisting(new EnterValueFragment(), R.anim.slide_in_from_right, 0);
                break;
            case 5:
                if (fragment instanceof KeyInfoFragment) {
                    ((KeyInfoFragment) fragment).updateCertificateInfo();
                }
                break;
            // Smart-card keys get the PIN change screen. Every other protection type, including a
            // missing protection method, goes through password creation.
            case 6:
                setHomeButton(R.drawable.icon_back);
                invalidateOptionsMenu();
                if (mViewModel.getProtectionMethod() != null && mViewModel.getProtectionMethod().getType() == ProtectionMethod.Type.SmartCard) {
                    setTitle(R.string.key_info_title_change_pin);
                    showFragmentAboveExisting(new ChangePINFragment(), R.anim.slide_in_from_right, 0);
                } else {
                    setTitle(R.string.key_info_title_change_password);
                    mViewModel.setPinCodeType(PinCodeType.CREATE);
                    showFragmentAboveExisting(new CreatePasswordFragment(), R.anim.slide_in_from_right, 0);
                }
                break;


            // Only acts with the PIN screen on top. Its prompt is disabled before the fingerprint
            // offer. Success protects the PIN with the crypto object; otherwise the PIN change is
            // finished without it.
            case 8:
                if (fragment instanceof ChangePINFragment) {
                    ((ChangePINFragment) fragment).disablePrompt();
                    suggestUsingFingerprint(mViewModel.getCryptoObject(), getString(R.string.common_message_use_fingerprint_for_pin), new SuggestFingerprintUsageCallback() {
                        @Override
                        public void onSuccess(BiometricPrompt.CryptoObject result) {
                            mViewModel.protectPINWithFingerprint(result);
                        }

                        @Override
                        public void onFailure() {
                            mViewModel.finishChangingPIN();
                        }
                    });
                }
                break;
            case 9:
                // Back is pressed first. With a sub-screen on top this posts state 1 and returns
                // to details, so the snackbar below appears over the details screen.
                onBackPressed();
                ProtectionMethod protectionMethod = mViewModel.getProtectionMethod();
                // No message is shown when there is no protection method or its type has no case
                // below.
                if (protectionMethod != null) {
                    switch (protectionMethod.getType()) {
                        case PasswordOrFingerprint:
                            showSnackBar(getString(R.string.key_info_message_protection_method_changed_to_password_or_fingerprint));
                            break;
                        case Password:
                            showSnackBar(getString(R.string.key_info_message_protection_method_changed_to_password));
                            break;
                        case DefaultPassword:
                            showSnackBar(getString(R.string.key_info_message_protection_method_changed_to_no_password));
                            break;
                        case SmartCard:
                            showSnackBar(getString(R.string.key_info_message_protection_method_smart_card_pin_changed));
                            break;
                    }
                }
                break;
            case 10:
                // Unlike the other pushes, this one also animates the screen underneath sliding
                // out to the left.
                showFragmentAboveExisting(new EnterPasswordFragment(), R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                break;


        }
    }

    /**
     * Asks through the view model's extended message for confirmation before deleting. If the key
     * is already deleted on the server, the title is a confirmation and has no description;
     * otherwise it is a question with a warning description. Both titles are formatted with the
     * user's name. Confirming deletes the key and finishes with a deleted-user flag, and cancel
     * does nothing.
     */
    public void showRemoveKeyDialog() {
        mViewModel.postExtendedMessage(new ExtendedInfo()
                .setTitle(String.format(getString(
                        mViewModel.isKeyDeletedOnTheServer() ? R.string.key_info_title_key_deletion_confirmation : R.string.key_info_question_key_deletion),
                        TextTools.name(mViewModel.getUser()))
                )
                .setDescription(mViewModel.isKeyDeletedOnTheServer() ? null : getString(R.string.key_info_message_key_deletion))
                .setAction(() -> {
                    mViewModel.deleteKey();
                    finishWithResult(new Intent().putExtra("data_is_user_deleted", true));
                })
                .setActionText(getString(R.string.common_action_delete))
                .setAlternativeAction(() -> {
                })
                .setAlternativeActionText(getString(R.string.common_action_cancel))
        );
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        // Confirmed credentials retry the same protection change that the change-password menu
        // item starts.
        mViewModel.tryChangeProtectionMethod();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        if (fragment != null && !(fragment instanceof KeyInfoFragment)) {
            mViewModel.postState(1);
        } else if (mViewModel.isKeyRenamed() || mViewModel.isProtectionMethodChanged()) {
            finishWithResult(new Intent().putExtra("data_user", mViewModel.getUser()));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ms("onCreateOptionsMenu()");
        Fragment fragment = getCurrentFragment();
        if (fragment == null || fragment instanceof KeyInfoFragment) {
            getMenuInflater().inflate(R.menu.menu_key_options, menu);
            MenuItem item = menu.findItem(R.id.menu_remove);
            item.setTitle(TextTools.colouredText(item.getTitle().toString(), ThemesManager.getInstance().getColor(this, Theme.Colours.error)));

            if (mViewModel.getProtectionMethod() != null && mViewModel.getProtectionMethod().getType() == ProtectionMethod.Type.SmartCard) {
                item = menu.findItem(R.id.menu_change_password);
                if (item != null) {
                    item.setTitle(R.string.key_info_action_change_pin);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_rename) {
            mViewModel.requestKeyRenaming();
            return true;
        } else if (item.getItemId() == R.id.menu_change_password) {
            mViewModel.tryChangeProtectionMethod();
            return true;
        } else if (item.getItemId() == R.id.menu_remove) {
            showRemoveKeyDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onGoogleDriveServiceReady(Drive drive) {
        mViewModel.setDrive(drive);
        mViewModel.tryCreateBackup(this::onBackPressed);
    }

    @Override
    protected void onSignInFailed() {
        ExtendedInfo info = new ExtendedInfo()
                .setTitle(getString(R.string.common_title_backup_failed))
                .setDescription(getString(R.string.common_error_backup_sign_in))
                .setActionText(getString(R.string.common_action_close))
                .setAction(this::onBackPressed);
        mViewModel.postExtendedError(info);
    }
}
