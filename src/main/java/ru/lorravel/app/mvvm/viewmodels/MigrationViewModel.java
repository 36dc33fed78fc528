package ru.lorravel.app.mvvm.viewmodels;

import android.content.Intent;
import android.util.Base64;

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

import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;

/**
 * Drives a fixed sequence: initialize, startMigration, tryUnlockHandles,
 * tryStoreKeysWithNewPassword, tryEncryptPassword. Each step posts the state that lets the UI
 * start the next one, and later steps read fields set by earlier ones.
 */
public class MigrationViewModel extends AbstractPayControlViewModel {

    public static final int READY_TO_SHOW_MIGRATION_ALERT = 1;
    public static final int READY_TO_REQUEST_FINGERPRINT_TO_UNLOCK_HANDLES = 2;
    public static final int READY_TO_CREATE_PASSWORD = 3;
    public static final int READY_TO_REQUEST_FINGERPRINT_TO_CHANGE_PROTECTION_METHOD = 4;

    private PCUser[] mUsersToMigrate;
    private BiometricPrompt.CryptoObject mCryptoObject;
    /**
     * Index-aligned with mUsersToMigrate. An entry stays null when no fingerprint-based password
     * was accepted for that user.
     */
    private String[] mGeneratedPasswords;
    private int mMaximalPasswordPolicy;
    private String mSavedPassword;

    @Override
    public boolean initialize(Intent intent) {
        if (super.initialize(intent)) {
            try {
                // A wrong extra type throws ClassCastException, which the catch below turns into a
                // false return.
                mUsersToMigrate = (PCUser[]) intent.getSerializableExtra("data_users_array");
                if (mUsersToMigrate == null || mUsersToMigrate.length <= 0) return false;

                // Recorded only after a non-empty user list is confirmed.
                SharedData.getInstance().setAppPropMigrationAlertLastShownMillis(System.currentTimeMillis());

                // Notify UI that all preliminary checks are done
                // and migration may begin
                postState(READY_TO_SHOW_MIGRATION_ALERT);

                return true;

            } catch (Exception e) {
                e("Caught exception while initialization", e);
                return false;
            }
        } else {
            return false;
        }
    }

    public void startMigration() {
        ms("startMigration()");

        if (BiometryUtils.getInstance().isBiometryAvailable()) {
            // Biometry is available and it is safe to start migration
            Cipher cipher = CryptoUtils.getInstance().getInitializedCipherForEncryption(true);

            if (cipher == null) {
                // Initialization failed, display generic error
                postMigrationError();
            } else {
                // Successfully initialized, notify the UI that it is time to request fingerprints
                mCryptoObject = new BiometricPrompt.CryptoObject(cipher);
                postState(READY_TO_REQUEST_FINGERPRINT_TO_UNLOCK_HANDLES);
            }

        } else {
            // Biometry is unavailable, report it to the user
            postDispensableError(null, getString(R.string.migration_error_biometry_unavailable));
        }
    }

    public void tryEncryptPassword(BiometricPrompt.CryptoObject cryptoObject) {

        // Display progress indicator
        postLiveProcess(getString(R.string.common_message_applying_changes), null, null);

        // Runs off the calling thread. mSavedPassword must already be set by
        // tryStoreKeysWithNewPassword, or encrypt receives null.
        new Thread(() -> {
            ms("tryEncryptPassword()");

            // Save password securely with given fingerprint-based crypto object
            mCryptoObject = cryptoObject;

            String encrypted = CryptoUtils.getInstance().encrypt(mSavedPassword, mCryptoObject.getCipher());

            if (encrypted == null) {
                postMigrationError();

            } else {
                // The IV is read from the same cipher after encryption and stored with the
                // ciphertext. Every migrated key shares this one ciphertext and IV pair.
                byte[] encryptedIv = mCryptoObject.getCipher().getIV();

                // Change protection method for each key that is protected with a password
                int encryptedKeysCount = 0;
                for (PCUser userToUnblock : mUsersToMigrate) {

                    // Get protection method
                    ProtectionMethod pm = SharedData.getInstance().getProtectionMethodForUser(userToUnblock);

                    // Store changes for keys with password-based protection method
                    if (pm != null && pm.getType() == ProtectionMethod.Type.Password) {
                        // Only users currently on password protection get the
                        // fingerprint-encrypted password. Others keep their method.
                        SharedData.getInstance().addProtectionMethod(new ProtectionMethod(userToUnblock.getName(), encrypted, encryptedIv));
                    }

                    i("Changed protection method for key " + userToUnblock.getUserId());
                    ++encryptedKeysCount;
                }

                i("Changed protection methods for " + encryptedKeysCount + " keys");
                if (encryptedKeysCount > 0) {
                    // The success message stays for 1500 ms before sensitive fields are cleared
                    // and the screen closes.
                    notifyLiveProcessFinished(getString(R.string.migration_message_success), 1500, this::clearSensitiveDataAndFinish);
                } else {
                    postMigrationError();
                }
            }

        }).start();
    }

    public void tryStoreKeysWithNewPassword(String newPassword) {
        new Thread(() -> {
            ms("tryStoreKeysWithNewPassword()");

            // Resubmit fingerprint-based passwords for keys that are not ready yet
            for (int i = 0; i < mUsersToMigrate.length; ++i) {
                // Users for which isReadyToSign() is false get their fingerprint-based password
                // submitted again before the filter below checks isReadyToSign() once more. Users
                // without a generated password are skipped.
                if (!mUsersToMigrate[i].isReadyToSign()) {

                    if (mGeneratedPasswords[i] != null) {
                        i("Resubmitted finger-based password for key " + mUsersToMigrate[i].getUserId()
                                + ": " + PCUsersManager.submitPassword(mUsersToMigrate[i], mGeneratedPasswords[i]));
                    }
                }
            }

            // Filter ready-to-sign keys and store them
            int storedKeysWithPasswordCount = 0;
            for (PCUser userToUnblock : mUsersToMigrate) {
                if (userToUnblock.isReadyToSign()) {
                    // Only users that pass isReadyToSign() are stored. A result of 0 is the only
                    // success, and only then are free() and the protection method record applied.
                    int storeResult = PCUsersManager.storeUser(userToUnblock, null, newPassword);
                    i("Key " + userToUnblock.getUserId()
                            + " stored with a new password with result: " + storeResult);

                    if (storeResult == 0) {
                        userToUnblock.free();

                        storedKeysWithPasswordCount++;
                        SharedData.getInstance().addProtectionMethod(
                                new ProtectionMethod(userToUnblock.getName(), ProtectionMethod.Type.Password, null));
                    }
                }
            }

            // Continue migration process if at least one user successfully migrated
            if (storedKeysWithPasswordCount > 0) {
                // Keep the password to encrypt it on the next step
                mSavedPassword = newPassword;

                // Create crypto object for two-step migration
                Cipher cipher = CryptoUtils.getInstance().getInitializedCipherForEncryption(false);
                if (cipher == null) {
                    // Initialization failed, display generic error
                    postMigrationError();
                } else {
                    // Have cipher available, go to next migration step
                    mCryptoObject = new BiometricPrompt.CryptoObject(cipher);
                    postState(READY_TO_REQUEST_FINGERPRINT_TO_CHANGE_PROTECTION_METHOD);
                }

            } else {
                // No keys to migrate or unable to migrate any of them, declare failure
                postMigrationError();
            }

        }).start();
    }

    public void tryUnlockHandles(BiometricPrompt.CryptoObject cryptoObject) {
        ms("tryUnlockHandles()");

        mCryptoObject = cryptoObject;
        // Rebuilt on every call so index i always matches mUsersToMigrate[i], even if the user
        // list is processed again.
        mGeneratedPasswords = new String[mUsersToMigrate.length];
        mMaximalPasswordPolicy = 0;
        int readyToSignUsersCount = 0;

        try {
            // Try to unlock each accessible PayControl handle
            // with a single fingerprint auth event
            for (int i = 0; i < mUsersToMigrate.length; ++i) {
                try {
                    i("Trying to unblock handles for " + mUsersToMigrate[i]);
                    ProtectionMethod protectionMethod = SharedData.getInstance().getProtectionMethodForUser(mUsersToMigrate[i]);

                    if (protectionMethod != null && protectionMethod.getSalt() != null) {
                        i("Protection method found, salt is ready");

                        final String suffix = "PAYCONTROL_PASS_";
                        final byte[] bytesSuffix = suffix.getBytes();

                        // Arrays of bytes to be used for password generation
                        final byte[] initialDataToProtect = new byte[protectionMethod.getSalt().length + bytesSuffix.length];

                        // Prepare value for unprotecting with fingerprint-based Cipher
                        System.arraycopy(protectionMethod.getSalt(), 0, initialDataToProtect, 0, protectionMethod.getSalt().length);
                        // The input is the salt followed by the suffix bytes. For example, a
                        // 16-byte salt plus the 16-byte suffix gives 32 bytes. Changing the suffix
                        // or the order changes every derived password.
                        System.arraycopy(bytesSuffix, 0, initialDataToProtect, protectionMethod.getSalt().length, bytesSuffix.length);

                        // Get raw password and encode it to string
                        byte[] rawPasswordBytes = mCryptoObject.getCipher().update(initialDataToProtect);
                        i("Raw password generated and has length " + (rawPasswordBytes == null ? null : "" + rawPasswordBytes.length));
                        // Base64.DEFAULT appends a newline, so trim is required. For example, 32
                        // raw bytes encode to 44 characters plus "\n", and trim leaves 44. If
                        // update returns null, the exception is caught below and this user is
                        // skipped.
                        String password = Base64.encodeToString(rawPasswordBytes, Base64.DEFAULT).trim();

                        // Try to submit this password as key password
                        final int result = PCUsersManager.submitPassword(mUsersToMigrate[i], password);
                        i("Fingerprint-based password is submitted with result: " + result);

                        // Only a result of 0 counts. The policy maximum stays 0 when no user is
                        // accepted.
                        if (result == 0) {
                            readyToSignUsersCount++;

                            mGeneratedPasswords[i] = password;
                            mMaximalPasswordPolicy = Math.max(mMaximalPasswordPolicy, mUsersToMigrate[i].getFlagsValue());
                        }
                    }

                } catch (Exception e) {
                    e("Caught exception while trying to unblock handles, moving to next PCUser", e);
                }
            }

            // Return to the UI to obtain a new password from the user
            i("Fingerprint-based password is submitted successfully for " + readyToSignUsersCount + " users");
            // Error unless at least one user was accepted.
            if (readyToSignUsersCount == 0) {
                postMigrationError();
            } else {
                postState(READY_TO_CREATE_PASSWORD);
            }

        } catch (Exception e) {
            e("Caught exception while trying to unblock handles", e);
            postMigrationError();
        }
    }

    private void postMigrationError() {
        ExtendedInfo errorMessage = new ExtendedInfo();
        errorMessage.setTitle(getString(R.string.migration_title_failure));

        // mUsersToMigrate is non-empty after a successful initialize, so index 0 below exists.
        // With several users, every user is listed, one per line.
        if (mUsersToMigrate.length > 1) {
            // Multiple keys available
            StringBuilder failedAliases = new StringBuilder();

            for (PCUser pcUser : mUsersToMigrate) {
                failedAliases.append(TextTools.name(pcUser));
                failedAliases.append("\n");
            }

            errorMessage.setDescription(getString(
                    R.string.migration_error_migration_unavailable_for_multiple_keys,
                    failedAliases.toString()));

        } else {
            // Single key available
            String subjName = TextTools.name(mUsersToMigrate[0]);
            errorMessage.setDescription(getString(
                    R.string.migration_error_migration_unavailable_for_single_key,
                    subjName));
        }

        errorMessage.setAction(() -> postAppEvent(AppEvent.ScreenFinished)).setActionText(getString(R.string.common_action_close));

        postExtendedError(errorMessage);
    }

    /**
     * Drops the password, the generated passwords and the crypto object before closing the screen.
     */
    public void clearSensitiveDataAndFinish() {
        mSavedPassword = null;
        mGeneratedPasswords = null;
        mCryptoObject = null;

        postAppEvent(AppEvent.ScreenFinished);
    }

    public BiometricPrompt.CryptoObject getCryptoObject() {
        return mCryptoObject;
    }

    public int getMaximalPasswordPolicy() {
        return mMaximalPasswordPolicy;
    }
}
