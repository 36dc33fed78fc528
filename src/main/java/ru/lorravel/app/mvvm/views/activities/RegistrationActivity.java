/*
 * Drives the registration flow by reacting to integer states posted by RegistrationViewModel. Each
 * state swaps in a fragment, sets a title, starts a permission check, offers fingerprint
 * protection, starts a sign-in for backup, or finishes the activity. The dialogs and the system
 * permission answers are stored in SharedData and handed back to the view model through
 * resolvePermission or postState. While the activity is resumed it keeps an SMS retrieval
 * broadcast receiver registered. An activity-result launcher takes the returned SMS text and puts
 * the parsed code into the code entry fragment. Back presses in the middle of the flow ask the
 * user to confirm before quitting.
 */
package ru.lorravel.app.mvvm.views.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Spanned;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import androidx.activity.result.ActivityResultCallback;

import com.google.api.services.drive.Drive;

import java.util.ArrayList;

import androidx.biometric.BiometricPrompt;

import ru.lorravel.app.R;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.models.PinCodeType;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.viewmodels.RegistrationViewModel;
import ru.lorravel.app.mvvm.views.fragments.CreatePasswordFragment;
import ru.lorravel.app.mvvm.views.fragments.EnterPasswordFragment;
import ru.lorravel.app.mvvm.views.fragments.EnterValueFragment;
import ru.lorravel.app.mvvm.views.fragments.ErrorFragment;
import ru.lorravel.app.mvvm.views.fragments.KeyBackupFragment;
import ru.lorravel.app.receivers.SmsVerificationReceiver;
import ru.lorravel.app.utils.TextTools;

public class RegistrationActivity extends AbstractSingleFragmentActivityWithToolbar<RegistrationViewModel> {
    /**
     * The receiver is created anew on every resume and unregistered on pause. It stays null until
     * the first resume, which the pause handler checks for.
     */
    private BroadcastReceiver mSmsVerificationReceiver;

    /**
     * This is a field initializer because AndroidX requires result launchers to be registered
     * before the activity is started. launchSmsVerification starts it. On RESULT_OK,
     * TextTools.parseCodeBySms reduces the SMS text from the result extras to a code, which is
     * written into the code field only if EnterValueFragment is still on screen; otherwise the
     * result is dropped.
     */
    androidx.activity.result.ActivityResultLauncher<Intent> mSmsVerificationLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<androidx.activity.result.ActivityResult>() {
        @Override
        public void onActivityResult(final androidx.activity.result.ActivityResult activityResult) {
            if (activityResult.getResultCode() == RESULT_OK && getCurrentFragment() instanceof EnterValueFragment) {
                String incomingMessage = activityResult.getData().getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                String code = TextTools.parseCodeBySms(incomingMessage);
                ((EnterValueFragment)getCurrentFragment()).setSmsCodeIntoTextEnterValue(code);
            }
        }
    });

    /**
     * Zero means no exit animation resource. The same value is passed to overridePendingTransition
     * when state 17 cancels.
     */
    @Override
    protected int exitingAnimation() {
        return 0;
    }

    @Override
    protected int getActionBarBackActionDrawable() {
        return R.drawable.icon_toolbar_close;
    }

    /**
     * Maps each state posted by the view model to a UI step. States 1 and 2 only start permission
     * checks; the dialogs they raise come back through onRequestPermissionsResult. Unlisted states
     * are ignored.
     */
    @Override
    protected void onViewModelStateReceived(int state) {
        Fragment currentFragment = getCurrentFragment();

        switch (state) {
            case 2:
                setTitle(R.string.registration_title_key_addition);
                checkBluetoothPermission();
                break;
            case 1:
                setTitle(R.string.registration_title_key_addition);
                checkPermissions();
                break;
            case 18:
                mViewModel.checkRequiredKeyPermissions();
                break;
            case 3:
                setTitle(R.string.registration_title_activation);
                showFragment(new EnterValueFragment());
                break;
            case 4:
                setTitle(R.string.registration_title_key_addition);
                // The new fragment slides in only when a fragment is already shown; on an empty
                // screen it appears without animation.
                if (currentFragment != null)
                    showFragment(new EnterValueFragment(), R.anim.slide_in_from_right, 0);
                else
                    showFragment(new EnterValueFragment());
                break;
            case 10:
                setTitle(R.string.registration_title_key_protection);
                // When coming back from EnterPasswordFragment (see onBackPressed), the slide is
                // reversed and the close icon that state 11 replaced with a back arrow is
                // restored.
                if (getCurrentFragment() instanceof EnterPasswordFragment) {
                    setHomeButton(R.drawable.icon_toolbar_close);
                    showFragment(new CreatePasswordFragment(), R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                } else {
                    showFragment(new CreatePasswordFragment(), R.anim.slide_in_from_right, 0);
                }
                break;
            case 11:
                // Swaps the home icon to a back arrow, matching the back handling that returns
                // this step to state 10.
                showFragment(new EnterPasswordFragment(), R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                setHomeButton(R.drawable.icon_back);
                break;
            case 13:
                setTitle(R.string.registration_title_device_registration);
                mViewModel.tryRegisterDevice();
                break;
            case 12:
                // Offers to bind the key to a biometric. Success passes the authenticated
                // CryptoObject to the view model, and a failure or refusal still saves the user,
                // with a null argument.
                suggestUsingFingerprint(
                        mViewModel.getCryptoObject(),
                        getString(R.string.common_message_use_fingerprint),
                        new AbstractPayControlActivity.SuggestFingerprintUsageCallback() {
                            @Override
                            public void onSuccess(BiometricPrompt.CryptoObject cryptoObject) {
                                mViewModel.protectKeyWithFingerprint(cryptoObject);
                            }

                            @Override
                            public void onFailure() {
                                mViewModel.trySaveUser(null);
                            }
                        });
                break;
            case 14:
                setTitle(R.string.registration_title_backup);
                showFragment(new KeyBackupFragment());
                break;
            case 15:
                resolveSignIn();
                break;
            case 16:
                mViewModel.tryForwardToLink();
                // Returns the registered user to the caller under data_user. onSignInFailed also
                // ends up here, so a failed backup sign-in still completes with a result.
                finishWithResult(new Intent().putExtra("data_user", mViewModel.getUser()));
                break;
            case 17:
                // Clears state with true here, while a normal finish clears with false in
                // onBeforeFinishPayControlActivity. The caller receives RESULT_CANCELED.
                mViewModel.clearState(true);
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(0, exitingAnimation());
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array means the request was interrupted, so nothing is recorded or
        // resolved.
        if (grantResults.length == 0)
            return;

        // Stores each answer in SharedData; results that are neither granted nor denied are
        // skipped.
        for (int index = 0; index < permissions.length; ++index)
            switch(permissions[index])
            {
                case android.Manifest.permission.ACCESS_FINE_LOCATION:
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED)
                        SharedData.getInstance().setAppPropLocationPermissionWasGranted();
                    else if (grantResults[index] == PackageManager.PERMISSION_DENIED)
                        SharedData.getInstance().setAppPropLocationPermissionDeniedDeliberately();
                    break;
                case android.Manifest.permission.READ_PHONE_STATE:
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED)
                        SharedData.getInstance().setAppPropReadPhoneStatePermissionWasGranted();
                    else if (grantResults[index] == PackageManager.PERMISSION_DENIED)
                        SharedData.getInstance().setAppPropReadPhoneStatePermissionDeniedDeliberately();
                    break;
                case Manifest.permission.BLUETOOTH_CONNECT:
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED)
                        SharedData.getInstance().setAppPropBluetoothPermissionWasGranted();
                    else if (grantResults[index] == PackageManager.PERMISSION_DENIED)
                        SharedData.getInstance().setAppPropBluetoothPermissionDeniedDeliberately();
            }

        // A lone BLUETOOTH_CONNECT request comes from checkBluetoothPermission and moves on to
        // state 11 whether it was granted or denied. Every other request is handed back permission
        // by permission. Example: permissions {BLUETOOTH_CONNECT} with the result denied records
        // the denial and still posts 11.
        if (permissions.length == 1 && Manifest.permission.BLUETOOTH_CONNECT.equals(permissions[0]))
            mViewModel.postState(11);
        else {
            for (String permission : permissions)
                mViewModel.resolvePermission(permission);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResumePayControlActivity() {
        try {
            mSmsVerificationReceiver = new SmsVerificationReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
            // Passing the Play services SEND permission limits delivery to broadcasters that hold
            // it. A registration failure is only logged, and SMS retrieval then stays inactive.
            registerReceiver(mSmsVerificationReceiver, intentFilter, "com.google.android.gms.auth.api.phone.permission.SEND", null);
        } catch (Exception exception) {
            e("Cannot register receiver for sms verification", exception);
        }
    }

    @Override
    protected void onPausePayControlActivity() {
        try {
            // Unregisters the receiver created on the last resume; the null check covers a pause
            // with no earlier registration.
            if (mSmsVerificationReceiver != null)
                unregisterReceiver(mSmsVerificationReceiver);
        } catch (Exception exception) {
            e("Cannot register receiver for sms verification", exception);
        }
    }

    @Override
    public void onBackPressed() {
        // An error screen cancels at once. The password confirmation step goes back to password
        // creation instead of leaving.
        if (getCurrentFragment() instanceof ErrorFragment) {
            i("Cancelling from an error");
            super.onBackPressed();
        } else if (getCurrentFragment() instanceof EnterPasswordFragment) {
            mViewModel.setPinCodeType(PinCodeType.CREATE);
            mViewModel.postState(10);
        } else {
            Integer state = mViewModel.getState().getValue();

            // States 4 to 16 ask for confirmation before quitting. Example: state 14 shows the
            // backup question, and Yes posts 16, which finishes with the user. State 13 shows the
            // registration question, yet Yes also posts 16. State 10 shows the registration
            // question, and Yes leaves through the default back handling. No does nothing.
            if (state != null && state >= 4 && state <= 16) {
                String message = state > 13
                        ? getString(R.string.registration_question_quit_backup)
                        : getString(R.string.registration_question_quit_registration);
                mViewModel.postExtendedMessage(new ExtendedInfo()
                        .setDescription(message)
                        .setAction(() ->
                        {
                            if (state >= 13)
                                mViewModel.postState(16);
                            else
                                super.onBackPressed();
                        })
                        .setActionText(getString(R.string.common_action_yes))
                        .setAlternativeAction(() -> {})
                        .setAlternativeActionText(getString(R.string.common_action_no)));
            } else
                super.onBackPressed();
        }
    }

    @Override
    protected String initialTitle() {
        // Gives the title for the state present when the screen is built. States without an entry,
        // such as 2, 11 or 16, return null.
        String result = null;
        Integer state = mViewModel.getState().getValue();

        if (state != null) {
            switch (state) {
                case 1:
                case 4:
                    result = getString(R.string.registration_title_key_addition);
                    break;
                case 3:
                    result = getString(R.string.registration_title_activation);
                    break;
                case 10:
                case 12:
                    result = getString(R.string.registration_title_key_protection);
                    break;
                case 14:
                case 15:
                    result = getString(R.string.registration_title_backup);
                    break;
                case 13:
                    result = getString(R.string.registration_title_device_registration);
                    break;
            }
        }

        return result;
    }

    /**
     * Handles only the first required permission per call. If it is not yet granted, the
     * justification dialog is shown; if it is, it is resolved at once with no dialog.
     */
    private void checkPermissions() {
        ArrayList<String> permissionList = mViewModel.getRequiredPermissions();

        if (!permissionList.isEmpty()) {
            String permission = permissionList.get(0);

            if (!isPermissionGranted(permission))
                showPermissionsAlert(permission);
            else
                mViewModel.resolvePermission(permission);
        } else {
            e("Permissions to check are suddenly empty");
        }
    }

    /**
     * Only the location and phone-state permissions have justification text, built from HTML with
     * the app name and the privacy policy link filled in. The single Agree action triggers the
     * system request. Any other permission gets no dialog and no request, only a logged error.
     */
    private void showPermissionsAlert(String permission)
    {
        Spanned message = null;

        if (permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION))
            message = HtmlCompat.fromHtml(
                    getString(
                            R.string.common_message_consent_for_location,
                            getString(R.string.app_name),
                            getString(R.string.common_config_privacy_policy_url)
                    ),
                    HtmlCompat.FROM_HTML_MODE_LEGACY);
        else if (permission.equals(android.Manifest.permission.READ_PHONE_STATE))
            message = HtmlCompat.fromHtml(
                    getString(
                            R.string.common_message_consent_for_sim_data,
                            getString(R.string.app_name),
                            getString(R.string.common_config_privacy_policy_url)
                    ),
                    HtmlCompat.FROM_HTML_MODE_LEGACY);

        if (message != null) {
            mViewModel.postExtendedMessage(new ExtendedInfo()
                    .setTitle(getString(R.string.common_title_permission_justification))
                            .setDescription(message)
                            .setAction(() -> requestPermission(permission))
                            .setActionText(getString(R.string.common_action_agree))
                            .setUseExplicitPrimaryAndSecondaryAction(true));
        }
        else
            e("Undefined permission " + permission);
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API S. Below that, or when it is already
     * granted, the flow goes straight to state 11. Otherwise the dialog's OK action requests it,
     * and onRequestPermissionsResult handles the answer.
     */
    private void checkBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT)) {
            Spanned message = HtmlCompat.fromHtml(
                    getString(
                            R.string.common_message_consent_for_bluetooth,
                            getString(R.string.app_name),
                            getString(R.string.common_config_privacy_policy_url)
                    ),
                    HtmlCompat.FROM_HTML_MODE_LEGACY);

            mViewModel.postExtendedMessage(new ExtendedInfo()
                    .setTitle(getString(R.string.common_title_device_name))
                    .setDescription(message)
                    .setAction(() -> requestPermission(Manifest.permission.BLUETOOTH_CONNECT))
                    .setActionText(getString(R.string.common_action_ok))
                    .setUseExplicitPrimaryAndSecondaryAction(true));
        }
        else
            mViewModel.postState(11);
    }

    /**
     * Starts the SMS intent through mSmsVerificationLauncher so its result reaches the callback
     * registered above.
     */
    public void launchSmsVerification(final Intent intent) {
        mSmsVerificationLauncher.launch(intent);
    }

    @Override
    protected void onSignInFailed() {
        // Posted as an error whose Close action posts 16, which returns the user to the caller
        // without a backup.
        ExtendedInfo errorMessage = new ExtendedInfo()
                .setTitle(getString(R.string.common_title_backup_failed))
                .setDescription(getString(R.string.common_error_backup_sign_in))
                .setActionText(getString(R.string.common_action_close))
                .setAction(() -> mViewModel.postState(16));

        mViewModel.postExtendedError(errorMessage);
     }

    @Override
    public Class<RegistrationViewModel> getViewModelClass() {
        return RegistrationViewModel.class;
    }

    @Override
    protected void onGoogleDriveServiceReady(final Drive driveServiceHelper) {
        // Stores the Drive client in the view model before starting the backup, which then runs
        // with the current fragment removed.
        mViewModel.setDrive(driveServiceHelper);
        mViewModel.tryCreateBackup();
        removeCurrentFragment();
    }

    @Override
    protected void onBeforeFinishPayControlActivity() {
        // Clears view-model state with false, unlike the true used for cancelling in state 17,
        // then revalidates themes before the activity ends.
        super.onBeforeFinishPayControlActivity();
        mViewModel.clearState(false);
        ThemesManager.getInstance().validateThemes();
    }
}
