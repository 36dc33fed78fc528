/*
 * Checks a user's password and, when the screen was opened for a fingerprint reset, keeps that
 * password so it can be re-encrypted under a new biometric key. initialize reads the reset flag
 * and posts READY_TO_ENTER_PASSWORD, or CORRECT_CREDENTIALS_PROVIDED at once for the default user.
 * checkValue verifies the password online through a callback or offline through a return code. On
 * success it either reports CORRECT_CREDENTIALS_PROVIDED, or stores the password, registers a
 * Password protection method, prepares an encryption cipher and posts
 * READY_TO_REQUEST_FINGERPRINT. The view then passes the authenticated CryptoObject to
 * tryProtectKeyWithNewFingerprint, which needs mSubmittedPassword from that earlier success;
 * resetHandlesBeforeFinish clears the password.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.content.Intent;
import android.text.InputType;

import javax.crypto.Cipher;

import androidx.biometric.BiometricPrompt;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.AppEvent;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.BiometryUtils;
import ru.lorravel.app.utils.CryptoUtils;
import ru.lorravel.app.utils.TextTools;

import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.v5.utils.BasicCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.SdkError;

public class CredentialsViewModel extends AbstractViewModelCustomViewValue {

    /**
     * State codes sent through postState: 1 shows the password input, 2 means the check is
     * finished, 3 asks the view to launch the biometric prompt.
     */
    public static final int READY_TO_ENTER_PASSWORD = 1;
    public static final int CORRECT_CREDENTIALS_PROVIDED = 2;
    public static final int READY_TO_REQUEST_FINGERPRINT = 3;

    /**
     * Plain password, set only in reset mode after a successful check, read by
     * tryProtectKeyWithNewFingerprint and nulled by resetHandlesBeforeFinish; null in every other
     * case.
     */
    private String mSubmittedPassword;

    /**
     * Taken from the "is_fingerprint_reset_required" extra (false when absent); decides what a
     * successful check leads to and which description is shown.
     */
    boolean mIsFingerprintResetRequired;

    /**
     * Wraps a cipher that the biometric prompt must unlock; if CryptoUtils returns no cipher it
     * logs and returns false, leaving mCryptoObject unchanged.
     */
    private boolean prepareCryptoObject() {
        Cipher cipher = CryptoUtils.getInstance().getInitializedCipherForEncryption(false);
        if (cipher == null) {
            e("Cipher was not initialized");
            return false;
        }
        mCryptoObject = new BiometricPrompt.CryptoObject(cipher);
        return true;
    }

    @Override
    public void checkValue(String passwordSubmitted) {

        // Shared by the online and offline branches so both reach the same outcome once the
        // password is accepted.
        Runnable onSuccessAction = () -> {
            if (mIsFingerprintResetRequired) {
                mSubmittedPassword = passwordSubmitted;
                mProtectionMethod = new ProtectionMethod(
                        TextTools.name(mUser),
                        ProtectionMethod.Type.Password,
                        null);

                // The Password-type method is registered before the crypto step, so it stays
                // registered even when the cipher cannot be prepared.
                SharedData.getInstance().addProtectionMethod(mProtectionMethod);

                if (prepareCryptoObject())
                    postState(READY_TO_REQUEST_FINGERPRINT);
                else
                    postKeyEncryptionError();

            } else
                postState(CORRECT_CREDENTIALS_PROVIDED);
        };


        // Online check is asynchronous: progress is shown until the callback, and both callbacks
        // close it before updating the error text or state.
        if (shouldUseOnlinePassword()) {
            postLiveProcessOrFinish(getString(R.string.common_message_password_check), null);

            PCUsersManager.submitPasswordForUser(mUser, passwordSubmitted, new BasicCallback() {
                @Override
                public void error(SdkError error) {
                    notifyLiveProcessFinished();
                    // Message carries the remaining attempt count when the error has one,
                    // otherwise the generic incorrect-password text.
                    String message = tryExtractNumberOfAttemptsFromError(error, R.string.common_error_password_incorrect);
                    getErrorText().setValue(message);
                    onIncorrectPasswordProvided(message);
                    d("incorrect password: PCError message = " + error.getMessage() + "\ntryExtractNumberOfAttemptsFromError = " + message);
                }

                @Override
                public void success() {
                    notifyLiveProcessFinished();
                    onSuccessAction.run();
                }
            });
        } else {
            // A zero result code means the password was accepted
            int err = PCUsersManager.submitPassword(mUser, passwordSubmitted);
            if (err == 0) {
                onSuccessAction.run();
            } else {
                // A non-zero code is turned into its message by PCError and shown the same way as
                // the online error.
                String message = new PCError(err).getMessage();
                getErrorText().setValue(message);
                onIncorrectPasswordProvided(message);
            }
        }
    }

    public String getSubmittedPassword() {
        return mSubmittedPassword;
    }

    @Override
    public boolean initialize(Intent params) {
        // Returns false when base initialization fails or anything below throws; once the state is
        // posted it returns true.
        boolean successful = super.initialize(params);
        if (successful) {
            try {
                mIsFingerprintResetRequired = params.getBooleanExtra("is_fingerprint_reset_required",
                        false);

                // Default user needs no password: success is reported immediately and no title,
                // hint or input type is set.
                if (mUser.isDefaultUser()) {
                    w("No password required");
                    postState(CORRECT_CREDENTIALS_PROVIDED);
                } else {
                    mTitle = getString(R.string.credentials_label_enter_password_for_key, TextTools.name(mUser));
                    // Reset wording appears only when biometry is also available; otherwise the
                    // generic usage text is shown even in reset mode.
                    if (mIsFingerprintResetRequired && BiometryUtils.getInstance().isBiometryAvailable())
                        mDescription = getString(R.string.credentials_message_password_to_reset_fingerprint);
                    else
                        mDescription = getString(R.string.credentials_message_password_usage);
                    mHint = getString(R.string.common_hint_enter_password);
                    mButtonText = getString(R.string.common_action_submit);
                    mInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    postState(READY_TO_ENTER_PASSWORD);
                }

                return true;
            } catch (Exception e) {
                e("Caught exception while initialization", e);
                successful = false;
            }
        }
        return successful;
    }

    public boolean isFingerprintResetRequired() {
        return mIsFingerprintResetRequired;
    }

    /**
     * Error screen whose only action finishes the screen; used when the cipher cannot be prepared
     * or encryption fails.
     */
    protected void postKeyEncryptionError() {
        postExtendedError(new ExtendedInfo()
                .setTitle(getString(R.string.credentials_title_reset_fingerprint_error))
                .setDescription(getString(R.string.credentials_message_reset_fingerprint_error))
                .setActionText(getString(R.string.common_action_close))
                .setAction(() -> postAppEvent(AppEvent.ScreenFinished)));
    }

    /**
     * Drops the stored password; the log line reports whether the user can still sign.
     */
    public void resetHandlesBeforeFinish() {
        mSubmittedPassword = null;
        System.gc();
        i("Handles are reset: " + mUser.isReadyToSign());
    }

    /**
     * Expects mSubmittedPassword from a successful reset-mode check. Encryption runs on a new
     * thread; on success a protection method holding the ciphertext and the cipher's IV is
     * registered, a success message is shown for 2500 and then BackPressed is posted.
     */
    public void tryProtectKeyWithNewFingerprint(BiometricPrompt.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
        postLiveProcess(getString(R.string.common_message_applying_changes), null, null);
        new Thread(() -> {
            String encryptedPassword = CryptoUtils.getInstance().encrypt(mSubmittedPassword, mCryptoObject.getCipher());
            // encrypt returning null is the failure signal and leads to the closing error screen.
            if (encryptedPassword != null) {
                mProtectionMethod = new ProtectionMethod(TextTools.name(mUser), encryptedPassword, mCryptoObject.getCipher().getIV());
                SharedData.getInstance().addProtectionMethod(mProtectionMethod);
                notifyLiveProcessFinished(getString(R.string.credentials_message_reset_fingerprint_success),
                        2500,
                        () -> postAppEvent(AppEvent.BackPressed));
            } else
                postKeyEncryptionError();
        }).start();
    }
}
