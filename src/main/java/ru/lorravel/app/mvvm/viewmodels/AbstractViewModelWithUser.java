/*
 * Base for view models that must unlock a user's signing key before acting. initialize reads the
 * user from the intent and loads its protection method. checkHandle then picks an unlock path: a
 * user already ready to sign, the fixed default password, a biometric prompt backed by a cipher,
 * or a request for the user's password. For the biometric path, the screen later passes the
 * authenticated CryptoObject to tryDecryptKeyWithFingerprint, which decrypts the stored password
 * and submits it either locally or online. mUser, mProtectionMethod and mCryptoObject are shared
 * across these calls, so initialize or setUser must run before checkHandle, and checkHandle before
 * the biometric decryption.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.biometric.BiometricPrompt;

import javax.crypto.Cipher;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.AppEvent;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.BiometryUtils;
import ru.lorravel.app.utils.CryptoUtils;
import ru.lorravel.app.utils.TextTools;

import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.BasicCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.SdkError;

public abstract class AbstractViewModelWithUser extends AbstractPayControlViewModel {
    /**
     * Set by initialize or setUser; when it is null, checkHandle returns without calling any
     * callback method.
     */
    protected PCUser mUser;
    protected ProtectionMethod mProtectionMethod;
    /**
     * Holds the cipher that checkHandle prepares for the biometric prompt;
     * tryDecryptKeyWithFingerprint replaces it with the authenticated object the prompt hands
     * back.
     */
    protected BiometricPrompt.CryptoObject mCryptoObject;
    /**
     * Keeps the last detected app text so the no-argument tryForwardToLink can open the same link
     * again.
     */
    protected String mLastAppExtra;

    /**
     * Subclasses return false to skip reading the user from the intent; initialize then succeeds
     * with mUser left null until setUser is called.
     */
    protected boolean userMustBeSpecifiedAtInitialization() {
        return true;
    }

    /**
     * Its only action finishes the screen, so this error ends the current flow instead of letting
     * the user retry.
     */
    private void postKeyAccessError(String details) {
        postExtendedError(new ExtendedInfo()
                        .setTitle(getString(R.string.common_title_cannot_access_key))
                        .setDescription(details)
                        .setActionText(getString(R.string.common_action_close))
                        .setAction(() -> postAppEvent(AppEvent.ScreenFinished))
                );
    }

    @Override
    public boolean initialize(Intent intent) {
        // The return value below depends only on reading the user, not on the result of the base
        // call.
        super.initialize(intent);
        if (!userMustBeSpecifiedAtInitialization()) return true;
        // A missing or wrongly typed "data_user" extra ends up in the catch and makes this return
        // false. The protection method is loaded only when getName() is non-null. Otherwise it
        // stays null, and checkHandle then takes the default-password path.
        try {
            mUser = (PCUser)intent.getSerializableExtra("data_user");
            if (mUser.getName() != null) {
                mProtectionMethod = SharedData.getInstance().getProtectionMethodForUser(mUser);
            }
            return true;
        }
        catch (Exception e) {
            e("Caught exception while initialization", e);
            return false;
        }
    }

    /**
     * onHandleValid runs when the key can be used without further input, and
     * onCredentialsRequested runs before a password or fingerprint prompt event is posted.
     * performOnlineRequestQuietly decides whether progress is shown around the online
     * default-password check.
     */
    protected interface CheckHandleCallback {
        default boolean performOnlineRequestQuietly() { return CheckHandleCallbacks.performOnlineRequestQuietly(this); }
        void onHandleValid();
        default void onCredentialsRequested() { CheckHandleCallbacks.requestCredentials(this); }
    }

    /**
     * The same flag is read both when progress is shown and when finishOnlineCredentialsProgress
     * hides it, so a plain loader is never paired with a live process.
     */
    protected boolean usePlainLoaderForOnlineCredentials() {
        return false;
    }

    /** Hides the loader or live process shown while credentials are checked online. */
    private void finishOnlineCredentialsProgress() {
        if (usePlainLoaderForOnlineCredentials()) deactivatePlainLoader();
        else notifyLiveProcessFinished();
    }

    protected void checkHandle(CheckHandleCallback callback) {
        ms("checkHandle()");
        ProtectionMethod.Type protectionType;
        if (mUser == null) {
            e("User is null");
            return;
        } else protectionType = mProtectionMethod == null ? null : mProtectionMethod.getType();

        i("Key protected with: " + protectionType);

        // A user that is ready to sign skips every credential check, whatever its protection type.
        if (mUser.isReadyToSign()) {
            i("User is ready to sign, credentials are not required");
            callback.onHandleValid();
            return;
        }

        // A missing protection method is treated the same as DefaultPassword.
        if (protectionType == null || protectionType == ProtectionMethod.Type.DefaultPassword) {

            // Progress is shown only for auto-lock users who are not in quiet mode, and both
            // callbacks below check the same condition before hiding it.
            if (mUser.isAutoLockEnabled() && !callback.performOnlineRequestQuietly()) {
                /* The password is checked online, so show progress */
                if (usePlainLoaderForOnlineCredentials()) activatePlainLoader();
                else postLiveProcess(getString(R.string.common_message_password_check), null, null);
            }

            /* Try the default password first */
            PCUsersManager.submitPasswordForUser(mUser, "11111111", new BasicCallback() {
                // Success means the default password unlocked the key, so the user sees no prompt.
                @Override
                public void success() {
                    if (mUser != null && mUser.isAutoLockEnabled()
                            && !callback.performOnlineRequestQuietly()) {
                        finishOnlineCredentialsProgress();
                    }

                    callback.onHandleValid();
                }

                @Override
                public void error(SdkError error) {
                    if (mUser.isAutoLockEnabled() && !callback.performOnlineRequestQuietly()) {
                        finishOnlineCredentialsProgress();
                    }

                    e("Submitted default password with error: " + error);
                    // A PCError of type 16 ends the flow with a key access error. An ApiError
                    // shows a dismissible error with any remaining-attempts count, and the user is
                    // not prompted. Any other error means a real password is needed, so the
                    // callback is told first and then PasswordIsRequired is posted.
                    if (error instanceof PCError && error.getType() == 16) {
                        postKeyAccessError(getString(R.string.common_error_checksum_invalid));
                    } else if (error instanceof ApiError) {
                        postDispensableError(
                                null,
                                tryExtractNumberOfAttemptsFromError(error, R.string.common_error_password_incorrect)
                        );

                        String errorString = getString(R.string.common_error_password_required);
                    } else {
                        callback.onCredentialsRequested();
                        postAppEvent(AppEvent.PasswordIsRequired);
                    }
                }
            });
        } else if ((protectionType == ProtectionMethod.Type.Fingerprint
                || protectionType == ProtectionMethod.Type.PasswordOrFingerprint
                || protectionType == ProtectionMethod.Type.SmartCard
                && mProtectionMethod.getEncryptedPassword() != null)
                && BiometryUtils.getInstance().isBiometryAvailable()) {
            // Fingerprint and PasswordOrFingerprint reach this branch whenever biometry is
            // available. SmartCard reaches it only when an encrypted password is also stored.
            i("Fingerprint will be requested to unlock key");
            // Fingerprint gets a cipher initialized for encryption. The other types get a
            // decryption cipher built with the stored IV, which tryDecryptKeyWithFingerprint later
            // uses on the encrypted password.
            Cipher resultCipher = protectionType == ProtectionMethod.Type.Fingerprint
                    ? CryptoUtils.getInstance().getInitializedCipherForEncryption(true)
                    : CryptoUtils.getInstance().getInitializedCipherForDecryption(mProtectionMethod.getIV());

            // Without a cipher the prompt cannot be shown. Fingerprint-only keys end with a key
            // access error, while the other types post FingerprintReset, in both the invalidated
            // case and the unknown case.
            if (resultCipher == null) {
                if (CryptoUtils.getInstance().isKeyInvalidated()) {
                    w("Key was invalidated");
                    if (protectionType == ProtectionMethod.Type.Fingerprint) {
                        postKeyAccessError(getString(R.string.common_error_key_invalidated));
                    } else {
                        postAppEvent(AppEvent.FingerprintReset);
                    }
                } else {
                    w("Cipher is not initialized by unknown reason, cannot continue");
                    if (protectionType == ProtectionMethod.Type.Fingerprint) {
                        postKeyAccessError(getString(R.string.common_error_key_unrecoverable_by_unknown_reason));
                    } else {
                        postAppEvent(AppEvent.FingerprintReset);
                    }
                }
                return;
            }

            // mCryptoObject is assigned before FingerprintIsRequired is posted, so an observer
            // that reads getCryptoObject on that event receives the new cipher.
            callback.onCredentialsRequested();

            mCryptoObject = new BiometricPrompt.CryptoObject(resultCipher);
            postAppEvent(AppEvent.FingerprintIsRequired);
        } else { /* Biometry is unavailable or not applicable to this protection method */
            callback.onCredentialsRequested();
            postAppEvent(AppEvent.PasswordIsRequired);
        }
    }

    /**
     * Only for activation-code or password errors, every digit in the message is joined and
     * parsed. For example, a message with a single "3" gives the resource string formatted with 3.
     * A message with no digits makes parseInt fail, and so does a count of 0, so the raw message
     * is returned instead. Other ApiErrors and non-ApiErrors return their message unchanged.
     */
    protected String tryExtractNumberOfAttemptsFromError(SdkError error, @StringRes int resourceId) {
        String result;
        if (error instanceof ApiError) {
            ApiError e = (ApiError)error;
            if (e.getErrorCode() == ApiError.ErrorCode.ACTIVATION_CODE_INCORRECT.getCode()
                    || e.getErrorCode() == ApiError.ErrorCode.PASSWORD_INCORRECT.getCode()) {
                try {
                    String numericalString = e.getMessage().replaceAll("\\D", "");
                    int numOfAttempts = Integer.parseInt(numericalString);
                    // Non-digits, including any minus sign, are already stripped, so only 0 can
                    // trigger this.
                    if (numOfAttempts < 1) throw new IllegalArgumentException("Awkward number of attempts: " + numOfAttempts);
                    result = getString(resourceId, numOfAttempts);
                }
                catch (Exception e2) {
                    w("Failed to parse number of attempts left from: " + e.getMessage(), e2);
                    result = e.getMessage();
                }
            } else result = e.getMessage();
        } else result = error.getMessage();

        return result;
    }

    /**
     * Stores the text so that later calls to tryForwardToLink() can reuse it.
     */
    public void tryForwardToLink(String detectedApp) {
        mLastAppExtra = detectedApp;
        tryForwardToLink();
    }

    /**
     * Does nothing when no text is stored or no link is found in it. FLAG_ACTIVITY_NEW_TASK lets
     * the launch work from a non-Activity context.
     */
    public void tryForwardToLink() {
        try {
            if (mLastAppExtra != null) {
                String extractedLink = TextTools.tryExtractLink(mLastAppExtra);

                if (extractedLink != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(extractedLink));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            }
        }
        catch (ActivityNotFoundException e) {
            e("cannot open link", e);
        }
    }

    /**
     * Decrypts the stored password with the cipher the prompt authenticated, then submits it. Any
     * exception, including a missing protection method or encrypted password, ends in a key access
     * error.
     */
    public void tryDecryptKeyWithFingerprint(@NonNull BiometricPrompt.CryptoObject cryptoObject) {
        try {
            ms("tryDecryptKeyWithFingerprint()");
            mCryptoObject = cryptoObject;
            String decryptionResult = CryptoUtils.getInstance().decrypt(
                    mProtectionMethod.getEncryptedPassword(), mCryptoObject.getCipher());

            if (decryptionResult != null) {
                // Auto-lock users with a password-capable method submit online, with progress
                // shown; all others submit locally and get the result at once.
                if (shouldUseOnlinePassword()) {
                    if (usePlainLoaderForOnlineCredentials()) activatePlainLoader();
                    else postLiveProcess(getString(R.string.common_message_password_check), null, null);

                    PCUsersManager.submitPasswordForUser(mUser, decryptionResult, new BasicCallback() {
                        @Override
                        public void success() {
                            finishOnlineCredentialsProgress();
                            postAppEvent(AppEvent.CorrectCredentialsProvided);
                            d("password changed successfully");
                        }

                        @Override
                        public void error(SdkError error) {
                            finishOnlineCredentialsProgress();
                            postDispensableError(null, tryExtractNumberOfAttemptsFromError(error, R.string.common_error_password_incorrect));
                            d("incorrect password" + error.getMessage());
                        }
                    });
                } else {
                    // Only a result of 0 counts as correct; any other value ends in a terminal key
                    // access error rather than a retry.
                    int submissionResult = PCUsersManager.submitPassword(mUser, decryptionResult);
                    i("Submitted password with result: " + submissionResult);
                    if (submissionResult == 0) {
                        postAppEvent(AppEvent.CorrectCredentialsProvided);
                    } else postKeyAccessError(getString(R.string.common_error_wrong_password_under_fingerprint));
                }

                return;
            }

            // Reached when decryption yields null, meaning the fingerprint-protected password
            // could not be recovered.
            postKeyAccessError(getString(R.string.common_error_fingerprint_is_broken));
        }
        catch (Exception e) {
            e("Caught exception while trying to get key handles", e);
            postKeyAccessError(new PCError(7).getMessage());
        }
    }

    /**
     * For example, an auto-lock user with PasswordOrFingerprint or DefaultPassword gets true,
     * while Fingerprint or SmartCard gets false. A null user or protection method also gives
     * false.
     */
    protected boolean shouldUseOnlinePassword() {
        if (mUser != null && mProtectionMethod != null)
            return mUser.isAutoLockEnabled() && mProtectionMethod.getType() != ProtectionMethod.Type.Fingerprint
                    && mProtectionMethod.getType() != ProtectionMethod.Type.SmartCard;
        else {
            e("Cannot check whether online credentials must be used. Either user or protection method is null");
            return false;
        }
    }

    /**
     * Does not reload the protection method; call updateProtectionMethod afterwards if the new
     * user's method is needed.
     */
    public void setUser(PCUser user) {
        mUser = user;
    }

    public PCUser getUser() {
        return mUser;
    }

    /**
     * Reads from SharedData for the current mUser, so call it after setUser.
     */
    public void updateProtectionMethod() {
        mProtectionMethod = SharedData.getInstance().getProtectionMethodForUser(mUser);
    }

    public ProtectionMethod getProtectionMethod() {
        return mProtectionMethod;
    }

    public BiometricPrompt.CryptoObject getCryptoObject() {
        return mCryptoObject;
    }
}
