/*
 * Drives a key-details screen as a state machine: each int constant is posted as a state the
 * screen reacts to, and checkValue routes whatever the user typed according to the current state.
 * On start it reads whether the key was deleted on the server and loads certificate info on a
 * background thread. Changing the protection method goes checkPassword, then an optional offer to
 * wrap the password with a biometric cipher, then trySaveUser, which stores the key locally or on
 * the server and records the pending ProtectionMethod in SharedData. Renaming, backup creation and
 * PIN protection take shorter paths but share the password, PIN and crypto-object fields that
 * clearChangingProtectionMethodResults resets.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.content.Intent;

import javax.crypto.Cipher;

import androidx.biometric.BiometricPrompt;

import org.json.JSONObject;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.AppEvent;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.repository.PCSDKWrapper;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.BiometryUtils;
import ru.lorravel.app.utils.CryptoUtils;
import ru.lorravel.app.utils.TextTools;

import tech.brisavik.sdk.core.CertificateInfo;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.core.PayTask;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.CallbackUtils;
import tech.brisavik.sdk.v5.utils.ModelCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.SimpleCallback;

public class KeyInfoViewModel extends AbstractViewModelWithKeyBackup {

    /**
     * State values run 1 to 10 with no repeats, so 0, which checkValue falls back to when no state
     * is set, matches none of them.
     */
    public static final int CERTIFICATE_INFO_LOADED = 5;
    public static final int READY_TO_CHANGE_KEY_NAME = 4;
    public static final int READY_TO_LOAD_KEY_INFO = 1;
    public static final int READY_TO_CHANGE_PROTECTION_METHOD = 6;
    public static final int READY_TO_CREATE_BACKUP = 2;
    public static final int READY_TO_SIGN_IN_GOOGLE = 3;
    public static final int READY_TO_SUGGEST_USING_FINGERPRINT = 7;
    public static final int READY_TO_SUGGEST_USING_FINGERPRINT_FOR_SMART_CARD = 8;
    public static final int PROTECTION_METHOD_CHANGED = 9;
    public static final int READY_TO_SHOW_ENTER_PWAS_FRAGMENT_AND_CHECK_AFTER_CHANGED = 10;

    /**
     * Set from the certificate callback on another thread; stays null for keys below API 4 or when
     * the request fails.
     */
    private CertificateInfo mCertificateInfo;

    private String mPin;

    /**
     * Password accepted by checkPassword and held until trySaveUser stores it or
     * protectKeyWithFingerprint encrypts it; reset by clearChangingProtectionMethodResults.
     */
    private String mSavedPassword;

    /**
     * Taken from the intent extra "data_is_user_deleted", false when absent.
     */
    private boolean mIsKeyDeletedOnTheServer;

    /**
     * Becomes true only after storeUser in tryToRenameKey returns 0.
     */
    private boolean mIsKeyRenamed;

    /**
     * True after trySaveUser succeeds; finishChangingPIN sets it back to false.
     */
    private boolean mIsProtectionMethodChanged;

    /**
     * Set while a backup is made, so the repeated backup password is checked for the backup, not
     * as the key's new password.
     */
    private boolean mIsBackupBeingCreated;

    /**
     * Runs only when the base class accepted the intent. The state is set directly to
     * READY_TO_LOAD_KEY_INFO before the certificate thread starts, so a later
     * CERTIFICATE_INFO_LOADED from that thread follows it.
     */
    @Override
    public boolean initialize(Intent intent) {
        if (super.initialize(intent)) {
            mIsKeyDeletedOnTheServer = intent.getBooleanExtra("data_is_user_deleted", false);
            mIsKeyRenamed = false;
            mIsProtectionMethodChanged = false;
            setState(READY_TO_LOAD_KEY_INFO);
            tryLoadCertificateInfo();
            return true;
        }
        return false;
    }

    /**
     * A backup must have a password, so skipping is refused while READY_TO_CREATE_BACKUP is the
     * state; the null check avoids unboxing a missing state.
     */
    @Override
    public boolean canContinueWithoutPassword() {
        if (getState().getValue() != null && getState().getValue() == READY_TO_CREATE_BACKUP) {
            return false;
        }
        return super.canContinueWithoutPassword();
    }

    /**
     * During backup creation a fixed policy value of 1 replaces the one the base class derives for
     * the key.
     */
    @Override
    public int getPasswordPolicy() {
        if (getState().getValue() != null && getState().getValue() == READY_TO_CREATE_BACKUP) {
            return 1;
        }
        return super.getPasswordPolicy();
    }

    /**
     * Passes false to deleteUser; the event is posted only when deletion reports success, and a
     * failure is silent.
     */
    public void deleteKey() {
        if (PCSDKWrapper.getInstance().deleteUser(mUser, false)) {
            postAppEvent(AppEvent.ThemeMustBeReapplied);
        }
    }

    @Override
    public void checkValue(String value) {
        // With no state set this switches on 0, which matches no case, so the input is ignored.
        // A backup password is repeated on the same screen as a new key password, so while a
        // backup is made that screen's value is checked as the backup password.
        int state = mState.getValue() == null ? 0 : mState.getValue();
        switch (mIsBackupBeingCreated && state == READY_TO_SHOW_ENTER_PWAS_FRAGMENT_AND_CHECK_AFTER_CHANGED
                ? READY_TO_CREATE_BACKUP : state) {
            // A failed check leaves the state unchanged, so the user stays on the same input.
            case READY_TO_CREATE_BACKUP:
                if (checkPasswordForBackup(value)) {
                    postState(READY_TO_SIGN_IN_GOOGLE);
                }
                break;
            // Only an empty or null name is rejected; a whitespace-only name passes to
            // tryToRenameKey.
            case READY_TO_CHANGE_KEY_NAME:
                if (value != null && !value.isEmpty()) {
                    tryToRenameKey(value);
                } else {
                    getErrorText().postValue(getString(R.string.common_error_empty_value));
                }
                break;
            case READY_TO_CHANGE_PROTECTION_METHOD:
            case READY_TO_SHOW_ENTER_PWAS_FRAGMENT_AND_CHECK_AFTER_CHANGED:
                if (value == null || value.isEmpty()) {
                    getErrorText().postValue(getString(R.string.common_error_password_required));
                    break;
                }
                // False marks a password the user typed, so the method becomes Type.Password and a
                // biometric offer may follow.
                checkPassword(value, false);
                break;
        }
    }

    /**
     * Skipping is allowed only when the key's flags value is 0; with flags 2, for example, the
     * password-required error is posted instead.
     */
    @Override
    public void continueWithoutPassword() {
        ms("continueWithoutPassword()");
        if (mUser.getFlagsValue() == 0) {
            // Without a password policy the key is stored under a fixed default password
            checkPassword("11111111", true);
        } else {
            getErrorText().postValue(getString(R.string.common_error_password_required));
        }
    }

    /**
     * The request runs on a new thread. For a key below API 4 it returns at once, leaving
     * mCertificateInfo null and the state unchanged.
     */
    private void tryLoadCertificateInfo() {
        Thread t = new Thread(() -> {
            if (mUser.getApiVersion() < 4) {
                i("No certificates supported prior to API 4");
                return;
            }
            PCUsersManager.requestCertificateInfo(mUser, new ModelCallback() {
                @Override
                public void onTaskCreated(PayTask task) {
                    CallbackUtils.bindTaskCallback(this, task);
                }

                @Override
                public void onTaskCancelled() {
                    CallbackUtils.bindCallback(this);
                }

                @Override
                public void success(CertificateInfo certificateInfo) {
                    mCertificateInfo = certificateInfo;
                    postState(CERTIFICATE_INFO_LOADED);
                }

                @Override
                public void error(ApiError apiError) {
                    // A null error is ignored.
                    if (apiError == null) {
                        return;
                    }
                    // The two listed error codes and types 1, 2 and 3 are only logged; any other
                    // error is shown to the user as a dismissible error. A type 1 error, for
                    // example, leaves the screen untouched.
                    if (apiError.getErrorCode() == ApiError.ErrorCode.NO_CERT_REQUEST.getValue()) {
                        i("Neither certificate, nor certificate info available for the key");
                    } else if (apiError.getErrorCode() == ApiError.ErrorCode.NO_PKI_SETTINGS_DEFINED.getValue()) {
                        i("It seems that the PC server instance does not support PKI");
                    } else if (apiError.getType() == 1) {
                        w("No internet connection available to request certificate info");
                    } else if (apiError.getType() == 2) {
                        w("PC server not available to request certificate info");
                    } else if (apiError.getType() == 3) {
                        w("Unknown error occurred while requesting certificate info");
                    } else {
                        postDispensableError(apiError, getString(R.string.key_info_error_loading_certificate_info));
                    }
                }
            });
        });
        t.start();
    }

    /**
     * The input fields are filled before the state is posted, so the screen finds them ready when
     * it reacts to READY_TO_CHANGE_KEY_NAME.
     */
    public void requestKeyRenaming() {
        mTitle = getString(R.string.key_info_title_change_key_name);
        mDescription = getString(R.string.key_info_label_change_key_name);
        mInputType = 1;
        mHint = getString(R.string.key_info_hint_enter_key_name);
        mDefaultValue = null;
        mButtonText = getString(R.string.common_action_next);
        mErrorText = null;
        postState(READY_TO_CHANGE_KEY_NAME);
    }

    /**
     * Only a temporary key with no backup recorded in SharedData can be backed up; the flag set
     * here makes checkValue treat the repeated password as the backup's.
     */
    public void startBackupCreation() {
        if (mUser.isTemporary() && !SharedData.getInstance().isBackupCreated(mUser)) {
            mTitle = getString(R.string.key_info_title_backup_password);
            mIsBackupBeingCreated = true;
            postState(READY_TO_CREATE_BACKUP);
        } else {
            w("The backup cannot be done");
        }
    }

    /**
     * An ApiError comes with a retry that reopens READY_TO_CHANGE_PROTECTION_METHOD as well as a
     * close action; any other error, such as the PCError from a local store, offers only close.
     * Close restores the stored protection method.
     */
    private void handleChangingPasswordError(SdkError error) {
        if (error instanceof ApiError) {
            postExtendedError(new ExtendedInfo()
                    .setTitle(getString(R.string.key_info_title_changing_password_failed))
                    .setDescription(getString(R.string.key_info_error_cannot_save_key, error.getMessage()))
                    .setActionText(getString(R.string.common_action_try_again))
                    .setAction(() -> postState(READY_TO_CHANGE_PROTECTION_METHOD))
                    .setAlternativeActionText(getString(R.string.common_action_close))
                    .setAlternativeAction(() -> invalidateChangingProtectionMethod()));
        } else {
            postExtendedError(new ExtendedInfo()
                    .setTitle(getString(R.string.key_info_title_changing_password_failed))
                    .setDescription(getString(R.string.key_info_error_cannot_save_key, error.getMessage()))
                    .setActionText(getString(R.string.common_action_close))
                    .setAction(() -> invalidateChangingProtectionMethod()));
        }
    }

    /**
     * Drops the pending method built by checkPassword and takes the one already recorded in
     * SharedData for this key.
     */
    private void invalidateChangingProtectionMethod() {
        mProtectionMethod = SharedData.getInstance().getProtectionMethodForUser(mUser);
        clearChangingProtectionMethodResults();
    }

    /**
     * Also clears the error text when that LiveData already exists.
     */
    public void clearChangingProtectionMethodResults() {
        mSavedPassword = null;
        mCryptoObject = null;
        mPin = null;
        if (mErrorText != null) {
            mErrorText.postValue(null);
        }
    }

    /**
     * Posts PROTECTION_METHOD_CHANGED but leaves mIsProtectionMethodChanged false, unlike
     * trySaveUser.
     */
    public void finishChangingPIN() {
        clearChangingProtectionMethodResults();
        mIsProtectionMethodChanged = false;
        postState(PROTECTION_METHOD_CHANGED);
    }

    /**
     * Ends any running progress first. The title depends on whether the current method is a smart
     * card, and clearing the backup flag makes checkValue treat the next password as the key's
     * own.
     */
    private void runChangeProtectionMethod() {
        if (isLiveProcessInProgress()) {
            notifyLiveProcessFinished();
        }
        mTitle = getString(mProtectionMethod.getType() == ProtectionMethod.Type.SmartCard
                ? R.string.common_title_set_password : R.string.common_registration_title_set_password);
        mIsBackupBeingCreated = false;
        postState(READY_TO_CHANGE_PROTECTION_METHOD);
    }

    /**
     * The password is checked against the key's flags. When it passes, it goes straight to
     * trySaveUser for a default password, a default user or a device without biometry. Otherwise
     * an encryption cipher is requested, once more if the keystore key was invalidated. A null
     * cipher still saves with the plain password.
     */
    private void checkPassword(String password, boolean useDefaultPassword) {
        ms("checkPassword()");
        if (TextTools.isPasswordValid(password, mUser.getFlagsValue())) {
            mSavedPassword = password;
            mProtectionMethod = new ProtectionMethod(mUser.getName(),
                    useDefaultPassword ? ProtectionMethod.Type.DefaultPassword : ProtectionMethod.Type.Password, null);
            if (useDefaultPassword || mUser.isDefaultUser() || !BiometryUtils.getInstance().isBiometryAvailable()) {
                trySaveUser();
            } else {
                Cipher cipher = CryptoUtils.getInstance().getInitializedCipherForEncryption(false);
                if (cipher == null && CryptoUtils.getInstance().isKeyInvalidated()) {
                    i("Key was invalidated, trying to init cipher once more with a new key");
                    cipher = CryptoUtils.getInstance().getInitializedCipherForEncryption(false);
                }
                if (cipher == null) {
                    trySaveUser();
                } else {
                    mCryptoObject = new BiometricPrompt.CryptoObject(cipher);
                    postState(READY_TO_SUGGEST_USING_FINGERPRINT);
                }
            }
        } else {
            // Flags 0 to 3 pick a policy hint; any other value leaves resourceId at 0 and the
            // generic PCError(17) message is posted, for example with flags 5.
            int resourceId = 0;

            // Pick the hint that matches the user's password policy
            switch(mUser.getFlagsValue()) {
                case 3:
                    resourceId = R.string.common_message_password_policy_strong;
                    break;
                case 2:
                    resourceId = R.string.common_message_password_policy_fair;
                    break;
                case 0:
                case 1:
                    resourceId = R.string.common_message_password_policy_weak;
                    break;
            }

            if (resourceId != 0) {
                getErrorText().postValue(getString(resourceId));
            } else {
                getErrorText().postValue(new PCError(17).getMessage());
            }
        }
    }

    /**
     * Encrypts the saved password with the cipher the biometric prompt authorised; the IV comes
     * from that same cipher and is kept with the method so the text can be decrypted later. If
     * encryption fails, Continue saves with the plain Type.Password method that checkPassword
     * built.
     */
    public void protectKeyWithFingerprint(BiometricPrompt.CryptoObject cryptoObject) {
        ms("protectKeyWithFingerprint()");
        mCryptoObject = cryptoObject;
        String encryptedPassword = CryptoUtils.getInstance().encrypt(mSavedPassword, mCryptoObject.getCipher());
        byte[] iv = mCryptoObject.getCipher().getIV();
        if (encryptedPassword == null) {
            e("The password was not protected with the fingerprint");
            ExtendedInfo info = new ExtendedInfo();
            info.setTitle(getString(R.string.common_title_fingerprint_cannot_be_used));
            info.setDescription(getString(R.string.common_error_fingerprint_no_crypto_object));
            info.setActionText(getString(R.string.common_action_continue));
            info.setAction(this::trySaveUser);
            postExtendedError(info);
        } else {
            i("The password is encrypted with fingerprint, changing protection method");
            // mSavedPassword still goes to trySaveUser; only the recorded method changes to hold
            // the ciphertext and IV.
            mProtectionMethod = new ProtectionMethod(mUser.getName(), encryptedPassword, iv);
            trySaveUser();
        }
    }

    /**
     * Same pattern for a smart-card PIN, but the method is written to SharedData here without
     * trySaveUser; if encryption fails, Continue finishes without recording anything.
     */
    public void protectPINWithFingerprint(BiometricPrompt.CryptoObject cryptoObject) {
        ms("protectPINWithFingerprint()");
        mCryptoObject = cryptoObject;
        String encryptedPIN = CryptoUtils.getInstance().encrypt(mPin, mCryptoObject.getCipher());
        byte[] iv = mCryptoObject.getCipher().getIV();
        if (encryptedPIN == null) {
            e("PIN was not protected with the fingerprint");

            ExtendedInfo info = new ExtendedInfo();
            info.setTitle(getString(R.string.common_title_fingerprint_cannot_be_used_for_pin));
            info.setDescription(getString(R.string.common_error_fingerprint_no_crypto_object_for_pin));
            info.setActionText(getString(R.string.common_action_continue));
            info.setAction(this::finishChangingPIN);
            postExtendedError(info);
        } else {
            i("PIN is encrypted with fingerprint, changing protection method");
            mProtectionMethod = new ProtectionMethod(mProtectionMethod.getKeyName(), ProtectionMethod.Type.SmartCard,
                    encryptedPIN, iv);
            SharedData.getInstance().addProtectionMethod(mProtectionMethod);
            finishChangingPIN();
        }
    }

    /**
     * checkHandle gets a KeyInfoHandleCallback bound to this view model; the static
     * runChangeProtectionMethodLambda makes the private runChangeProtectionMethod callable from
     * outside the class.
     */
    public void tryChangeProtectionMethod() {
        ms("tryChangeProtectionMethod()");
        checkHandle(new KeyInfoHandleCallback(this));
    }

    public static void runChangeProtectionMethodLambda(KeyInfoViewModel viewModel) {
        viewModel.runChangeProtectionMethod();
    }

    /**
     * Both save paths share the success action. The online path shows progress and ends it on
     * either outcome of the async setPassword. The local storeUser call is synchronous, and a
     * non-zero result code is wrapped in a PCError.
     */
    public void trySaveUser() {
        ms("trySaveUser()");
        Runnable onSuccessAction = () -> {
            SharedData.getInstance().addProtectionMethod(mProtectionMethod);
            clearChangingProtectionMethodResults();
            mIsProtectionMethodChanged = true;
            postState(PROTECTION_METHOD_CHANGED);
        };
        if (shouldUseOnlinePassword()) {
            postLiveProcess(getString(R.string.common_message_saving_key), null, null);
            PCUsersManager.setPassword(mUser, mUser.getName(), mSavedPassword, new SimpleCallback() {
                @Override
                public void success() {
                    notifyLiveProcessFinished();
                    onSuccessAction.run();
                }

                @Override
                public void error(SdkError error) {
                    notifyLiveProcessFinished();
                    handleChangingPasswordError(error);
                }
            });
        } else {
            int res = PCUsersManager.storeUser(mUser, mUser.getName(), mSavedPassword);
            i("Stored user with result: " + res);
            if (res != 0) {
                handleChangingPasswordError(new PCError(res));
            } else {
                onSuccessAction.run();
            }
        }
    }

    /**
     * A name holding a JSON object with user_title keeps its other fields:
     * {"user_title":"Old","x":1} renamed to New becomes the same object with user_title set to
     * New. JSON without that field, or JSON that fails to parse, is replaced by the plain new
     * name.
     */
    public void tryToRenameKey(String newKeyName) {
        String newName;
        String origUserName = mUser.getName();
        if (origUserName.trim().startsWith("{")) {
            try {
                JSONObject json = new JSONObject(origUserName);
                if (json.has("user_title")) {
                    json.put("user_title", newKeyName);
                    newName = json.toString();
                } else {
                    newName = newKeyName;
                }
            } catch (Exception e) {
                newName = newKeyName;
                w("Failed to parse user's name as JSON", e);
            }
        } else {
            newName = newKeyName;
        }
        i("New name to be saved: " + newName);
        // A null password stores only the new name.
        int res = PCUsersManager.storeUser(mUser, newName, null);
        if (res != 0) {
            getErrorText().postValue(new PCError(res).getMessage());
        } else {
            // The recorded method gets the plain new name, not the JSON string stored for the key.
            mProtectionMethod.setKeyName(newKeyName);
            SharedData.getInstance().addProtectionMethod(mProtectionMethod);
            mIsKeyRenamed = true;
            postAppEvent(AppEvent.BackPressed);
        }
    }

    public CertificateInfo getCertificateInfo() {
        return mCertificateInfo;
    }

    public boolean isKeyDeletedOnTheServer() {
        return mIsKeyDeletedOnTheServer;
    }

    public boolean isKeyRenamed() {
        return mIsKeyRenamed;
    }

    public boolean isProtectionMethodChanged() {
        return mIsProtectionMethodChanged;
    }
}
