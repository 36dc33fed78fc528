/*
 * Drives a key registration flow as a chain of states that the view observes through postState.
 * The flow runs from an optional replace-key prompt to activation or naming, then password setup
 * with an optional fingerprint, then saving the key, device registration with a push token, an
 * optional backup, and finishing. User input arrives through checkValue, which routes it by the
 * current state, and each handler posts the next state or an error. The handlers share mutable
 * fields: the chosen name, the validated password, the cipher object and the replaced key. These
 * fields are filled step by step, so later steps depend on earlier ones having run, such as
 * moveToPasswordSetup before device registration.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.Manifest;
import android.content.Intent;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import androidx.biometric.BiometricPrompt;

import ru.lorravel.app.R;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.mvvm.models.AppEvent;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.models.PinCodeType;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.repository.PCSDKWrapper;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.AppExtraUtils;
import ru.lorravel.app.utils.BiometryUtils;
import ru.lorravel.app.utils.CryptoUtils;
import ru.lorravel.app.utils.PushIdHelper;
import ru.lorravel.app.utils.SslPinning;
import ru.lorravel.app.utils.TextTools;

import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.DeviceType;
import tech.brisavik.sdk.core.RegularKeysProcessor;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ActionListener;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.SimpleCallback;
import tech.brisavik.sdk.v5.utils.KeyOperationListener;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.core.PCUsersManager;

public class RegistrationViewModel extends AbstractViewModelWithKeyBackup {

    /**
     * Screen states posted through postState and read back by checkValue to decide what typed
     * input means; the view reacts to each value, so renumbering one changes behaviour on both
     * sides.
     */
    public static final int READY_TO_CHECK_PERMISSIONS = 1;
    public static final int READY_TO_CHECK_BLUETOOTH_PERMISSION = 2;
    public static final int READY_TO_ENTER_ACTIVATION_CODE = 3;
    public static final int READY_TO_SET_KEY_NAME = 4;
    public static final int READY_TO_CREATE_PASSWORD = 10;
    public static final int READY_TO_ENTER_PASSWORD = 11;
    public static final int READY_TO_SUGGEST_USING_FINGERPRINT = 12;
    public static final int READY_TO_REGISTER_DEVICE = 13;
    public static final int READY_TO_PREPARE_BACKUP = 14;
    public static final int READY_TO_SIGN_IN_GOOGLE = 15;
    public static final int FINISH_REGISTRATION = 16;
    public static final int INVALIDATE_KEY = 17;
    public static final int CHECK_PERMISSIONS = 18;

    /**
     * Set only after checkKeyName accepts a name; it is later passed as the key label to
     * ProtectionMethod, storeUser and setPassword.
     */
    private String mKeyName;
    /**
     * Holds the validated password from checkPassword until the key is saved;
     * protectKeyWithFingerprint encrypts it, so it must be non-null by then, and clearState drops
     * it.
     */
    private String mSavedPassword;
    private String mPin;
    /**
     * Runtime permissions still awaiting a result; stays null unless checkRequiredKeyPermissions
     * runs with device info collection enabled, and resolvePermission shrinks it one entry at a
     * time.
     */
    private ArrayList<String> mRequiredPermissions;
    private int mCountResolvedPermissions;
    /**
     * True only when the last password passed to checkPassword was typed by the user, false after
     * continueWithoutPassword.
     */
    private boolean mCanReusePasswordForBackup;
    /**
     * Cipher wrapper for the biometric prompt; checkPassword sets it before offering the
     * fingerprint, and protectKeyWithFingerprint replaces it with the object the prompt hands
     * back.
     */
    private BiometricPrompt.CryptoObject mCryptoObject;

    /**
     * Snapshot of all stored users taken in initialize; name collision checks and default name
     * numbering read it, so users added later are not seen.
     */
    private List<PCUser> mUsers;
    /**
     * Stored user with the same id as mUser, found in initialize; its name is accepted without a
     * collision check, and trySaveUser deletes it once before saving the new key.
     */
    private PCUser mPreviousKey;

    /**
     * Chosen in moveToPasswordSetup and passed to registerUser, so device registration relies on
     * password setup having run first.
     */
    private KeyOperationListener mKeysProcessor;

    /**
     * Read from the launch intent; a restored user skips the backup step and may take its name
     * from the backup.
     */
    private boolean mIsUserRestored;
    private String mUserNameFromBackup;

    /**
     * An exact, case-sensitive match with the replaced key's name is accepted at once. Otherwise
     * the first case-insensitive match in mUsers decides: it blocks the name only when it belongs
     * to another user id. For example, typing "card" while "Card" belongs to a different id posts
     * the in-use error and leaves the state unchanged.
     */
    private void checkKeyName(String newKeyName) {
        boolean namePresent;
        i("Checking existence of key name " + newKeyName);
        if (mPreviousKey != null && mPreviousKey.getName().equals(newKeyName)) {
            mKeyName = newKeyName;
            moveToPasswordSetup();
            return;
        }
        namePresent = false;
        // Only the first key with the same name is checked
        for (PCUser user : mUsers) {
            if (user.getName().equalsIgnoreCase(newKeyName)) {
                // A match that carries mUser's own id counts as free, so re-registering the same
                // user may keep its name.
                if (!mUser.getUserId().equalsIgnoreCase(user.getUserId())) {
                    namePresent = true;
                }
                break;
            }
        }
        if (namePresent) {
            getErrorText().postValue(getString(R.string.registration_message_key_name_in_use));
        } else {
            mKeyName = newKeyName;
            moveToPasswordSetup();
        }
    }

    /**
     * Rejects empty input here; the two-argument overload then does policy checks with isDefault
     * false.
     */
    private void checkPassword(String value) {
        ms("checkPassword()");
        if (value == null || value.isEmpty()) {
            getErrorText().postValue(getString(R.string.common_error_password_required));
        } else {
            checkPassword(value, false);
        }
    }

    private static String generatePassword() {
        SecureRandom random = new SecureRandom();
        byte[] buffer = new byte[16];
        random.nextBytes(buffer);
        return "1Xyz" + tech.brisavik.sdk.core.CodecUtils.toHex(buffer);
    }

    /**
     * Preference order is the previous key's name, then mUser.getTitle(), then mUser.getSystemName(), then a numbered
     * label. A taken name gets a counter suffix, so if "Card" and "Card 1" exist the result is
     * "Card 2".
     */
    private String getDefaultKeyName() {
        // Returning the replaced key's name makes checkKeyName take its shortcut, so the name is
        // reused without a collision check.
        if (mPreviousKey != null) {
            return mPreviousKey.getName();
        }
        String name;
        if (mUser.getTitle() != null && !mUser.getTitle().isEmpty()) {
            name = mUser.getTitle();
        } else if (mUser.getLabel() != null && !mUser.getLabel().isEmpty()) {
            name = mUser.getLabel();
        } else {
            // The label is numbered one past the current user count; with two stored users the
            // format argument is 3.
            name = String.format(
                    getString(R.string.registration_label_suggested_key_name),
                    mUsers.size() + 1
            );
        }

        // The counter climbs until the suffixed name is free; if the base name itself is free,
        // counter stays 0 and the name comes back with no suffix.
        int counter = 0;
        while (isNamePresent(name, counter)) {
            counter++;
        }
        return (counter != 0) ? name + " " + counter : name;
    }

    /**
     * ApiError errors allow a retry from password creation. Every other error can only be closed, which
     * invalidates the key.
     */
    private void handleKeySavingError(SdkError error) {
        // Both branches show the same title and the same message built from the error's message;
        // they differ only in whether a retry is offered.
        if (error instanceof ApiError) {
            postExtendedError(new ExtendedInfo()
                    .setTitle(getString(R.string.registration_title_registration_failed))
                    .setDescription(getString(R.string.registration_error_cannot_save_key, error.getMessage()))
                    .setActionText(getString(R.string.common_action_try_again))
                    .setAction(() -> postState(READY_TO_CREATE_PASSWORD))
                    .setAlternativeActionText(getString(R.string.common_action_close))
                    .setAlternativeAction(() -> postState(INVALIDATE_KEY))
            );
            return;
        }
        postExtendedError(new ExtendedInfo()
                .setTitle(getString(R.string.registration_title_registration_failed))
                .setDescription(getString(R.string.registration_error_cannot_save_key, error.getMessage()))
                .setActionText(getString(R.string.common_action_close))
                .setAction(() -> postState(INVALIDATE_KEY))
        );
    }

    /**
     * Builds the suffix with the same "name counter" pattern as getDefaultKeyName, so the two must
     * change together; the match ignores case.
     */
    private boolean isNamePresent(String name, int counter) {
        String fullName = (counter != 0) ? name + " " + counter : name;
        for (PCUser user : mUsers) {
            if (user.getName().equalsIgnoreCase(fullName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the flag that checkPassword sets.
     */
    public boolean canReusePasswordForBackup() {
        return mCanReusePasswordForBackup;
    }

    /**
     * mRequiredPermissions is built only when mUser.isDeviceInfoCollectionEnabled() holds, and stays null otherwise. When the
     * list ends up empty, the flow skips straight to the Bluetooth step.
     */
    public void checkRequiredKeyPermissions() {
        ms("checkRequiredKeyPermissions()");
        if (mUser.isDeviceInfoCollectionEnabled()) {
            i("User flags imply usage of some permissions");
            mRequiredPermissions = new ArrayList<>();
            // Each enabled flag adds one permission, so the list holds at most two entries.
            if (mUser.isSimInfoCollectionEnabled()) {
                mRequiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (mUser.isLocationCollectionEnabled()) {
                mRequiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            // If collection is on but neither flag is set, the flow goes the same way as when no
            // permissions are needed.
            if (mRequiredPermissions.isEmpty()) {
                postState(READY_TO_CHECK_BLUETOOTH_PERMISSION);
            } else {
                postState(READY_TO_CHECK_PERMISSIONS);
            }
        } else {
            i("No permissions required for the key");
            postState(READY_TO_CHECK_BLUETOOTH_PERMISSION);
        }
    }

    @Override
    public void checkValue(String value) {
        // Empty input and a missing state are ignored, as are states this switch does not list.
        ms("checkValue()");
        if (value == null || value.isEmpty()) {
            return;
        }
        if (mState == null || mState.getValue() == null) {
            return;
        }
        switch (mState.getValue()) {
            case READY_TO_ENTER_ACTIVATION_CODE:
                tryActivate(value);
                break;
            case READY_TO_CREATE_PASSWORD:
            case READY_TO_ENTER_PASSWORD:
                checkPassword(value);
                break;
            case READY_TO_SET_KEY_NAME:
                checkKeyName(value);
                break;
            case READY_TO_PREPARE_BACKUP:
                // The flow moves to Google sign-in only when checkPasswordForBackup accepts the
                // value; otherwise no state is posted here.
                if (checkPasswordForBackup(value)) {
                    postState(READY_TO_SIGN_IN_GOOGLE);
                }
                break;
            case READY_TO_SUGGEST_USING_FINGERPRINT:
                // Posts the current state again, so observers receive it a second time.
                postState(mState.getValue());
                break;
        }
    }

    /**
     * Drops the secrets and cipher kept during the flow; with cleanUp true it also deletes mUser,
     * and the theme reapply event fires only when that deletion reports true.
     */
    public void clearState(boolean cleanUp) {
        mSavedPassword = null;
        mPasswordForBackup = null;
        mCryptoObject = null;
        mPin = null;
        if (cleanUp && PCSDKWrapper.getInstance().deleteUser(mUser, false)) {
            postAppEvent(AppEvent.ThemeMustBeReapplied);
        }
    }

    @Override
    public void continueWithoutPassword() {
        ms("continueWithoutPassword()");
        // Skipping the password is allowed only when mUser.getPasswordPolicy() is 0. The fixed value is then saved
        // as a default password, which turns off backup reuse and the fingerprint offer.
        if (mUser.getFlagsValue() != 0) {
            getErrorText().postValue(getString(R.string.common_error_password_required));
        } else {
            // The fixed value still goes through TextTools.isPasswordValid with the current flags
            // value, and isDefault true marks it as a DefaultPassword protection method.
            checkPassword("11111111", true);
        }
    }

    @Override
    public BiometricPrompt.CryptoObject getCryptoObject() {
        return mCryptoObject;
    }

    /**
     * May be null when checkRequiredKeyPermissions has not run or device info collection is off.
     */
    public ArrayList<String> getRequiredPermissions() {
        return mRequiredPermissions;
    }

    public String getSavedPassword() {
        return mSavedPassword;
    }

    @Override
    public boolean initialize(Intent intent) {
        // The superclass must succeed first; mUser is read below, so this method depends on that
        // setup.
        if (!super.initialize(intent)) return false;
        try {
            mIsUserRestored = intent.getBooleanExtra("data_is_user_restored", false);
            if (mIsUserRestored) {
                mUserNameFromBackup = intent.getStringExtra("data_user_name_from_backup");
            }
            // Only the first stored user whose id matches mUser is taken. In that case
            // startRegistration runs only on Yes, while No finishes the screen. Either way the
            // method returns true, and it returns false only on an exception.
            mUsers = PCUsersManager.getAllUsers();
            for (PCUser user : mUsers) {
                if (user.getUserId().equalsIgnoreCase(mUser.getUserId())) {
                    mPreviousKey = user;
                    postExtendedMessage(new ExtendedInfo()
                            .setTitle(getString(R.string.registration_title_key_exists))
                            .setDescription(String.format(getString(R.string.registration_question_replace_key), TextTools.name(mPreviousKey)))
                            .setAction(this::startRegistration)
                            .setActionText(getString(R.string.common_action_yes))
                            .setAlternativeAction(() -> postAppEvent(AppEvent.ScreenFinished))
                            .setAlternativeActionText(getString(R.string.common_action_no))
                    );
                    return true;
                }
            }
            // No match means a fresh registration, so no old key will be deleted on save.
            mPreviousKey = null;
            startRegistration();
            return true;
        } catch (Exception e) {
            e("Caught exception while initialization", e);
            return false;
        }
    }

    /**
     * Picks the keys processor that registerUser needs later. It clears the previous screen's
     * texts and switches the pin pad to CREATE before posting the password state.
     */
    public void moveToPasswordSetup() {
        mKeysProcessor = RegularKeysProcessor.getInstance();
        mTitle = getString(R.string.common_registration_title_set_password);
        Log.e("AKEY-APP", "moveToPasswordSetup: "+mTitle );
        mDescription = null;
        mButtonText = null;
        mHint = null;
        mErrorText = null;
        mDefaultValue = null;
        setPinCodeType(PinCodeType.CREATE);
        postState(READY_TO_CREATE_PASSWORD);
    }


    /**
     * Needs mSavedPassword to be set, so checkPassword must have run. The password is encrypted
     * with the cipher from the authenticated prompt, and that cipher's IV is kept alongside it
     * because decryption needs it.
     */
    public void protectKeyWithFingerprint(BiometricPrompt.CryptoObject cryptoObject) {
        ms("protectKeyWithFingerprint()");
        mCryptoObject = cryptoObject;
        String encryptedPassword = CryptoUtils.getInstance().encrypt(mSavedPassword, mCryptoObject.getCipher());
        byte[] iv = mCryptoObject.getCipher().getIV();
        // On success the fingerprint-backed method is added to SharedData and the key is saved. On
        // failure the error's Continue action still saves the key without a fingerprint method.
        if (encryptedPassword != null) {
            i("The password is encrypted with fingerprint, changing protection method");
            mProtectionMethod = new ProtectionMethod(mKeyName, encryptedPassword, iv);
            SharedData.getInstance().addProtectionMethod(mProtectionMethod);
            trySaveUser(null);
            return;
        }
        e("The password was not protected with the fingerprint");
        ExtendedInfo info = new ExtendedInfo();
        info.setTitle(getString(R.string.common_title_fingerprint_cannot_be_used));
        info.setDescription(getString(R.string.common_error_fingerprint_no_crypto_object));
        info.setActionText(getString(R.string.common_action_continue));
        info.setAction(() -> trySaveUser(null));
        postExtendedError(info);
    }

    /**
     * Requires mRequiredPermissions to be non-null. Removing a permission that is not in the list
     * leaves it unchanged, so the permissions state is posted again; once the list is empty the
     * flow moves to the Bluetooth step.
     */
    public void resolvePermission(String permission) {
        mRequiredPermissions.remove(permission);
        if (mRequiredPermissions.isEmpty()) {
            postState(READY_TO_CHECK_BLUETOOTH_PERMISSION);
        } else {
            postState(READY_TO_CHECK_PERMISSIONS);
        }
    }

    public void startRegistration() {
        ms("startRegistration()");
        // The theme download runs on its own, and its callback may arrive at any point in the
        // flow; it only requests a theme reapply when manageAddedUser reports a change.
        ThemesManager.getInstance().downloadTheme(mUser, (theme, updated) -> {
            i("Downloaded a new theme " + theme);
            if (ThemesManager.getInstance().manageAddedUser(mUser)) {
                postAppEvent(AppEvent.ThemeMustBeReapplied);
            }
        });
        SslPinning.checkConfiguration(mUser, error -> {
            // An SSL configuration error is only logged; the flow continues either way.
            if (error != null) {
                e("Failed to check SSL configuration: " + error);
            }
            // An inactive user gets the activation code screen, titled with the label when one
            // exists. tryActivate calls this method again after activation, and then this branch
            // is skipped.
            if (!mUser.isActivated()) {
                i("User is not activated, requesting activation");
                if (mUser.getLabel() != null && !mUser.getLabel().isEmpty()) {
                    mTitle = getString(R.string.registration_label_activation_code_with_name, mUser.getLabel());
                } else {
                    mTitle = getString(R.string.registration_title_activation_code);
                }
                mDescription = getString(R.string.registration_message_activation_code_obtaining);
                mButtonText = getString(R.string.common_action_next);
                mHint = getString(R.string.registration_hint_enter_activation_code);
                mDefaultValue = null;
                mInputType = 4;
                mErrorText = null;
                postState(READY_TO_ENTER_ACTIVATION_CODE);
            } else {
                // A name from the backup may collide, in which case checkKeyName posts the in-use
                // error. The default name is chosen to be free or to be the replaced key's name,
                // so that path goes straight to password setup.
                if (mIsUserRestored && mUserNameFromBackup != null) {
                    checkKeyName(mUserNameFromBackup);
                    return;
                }
                i("User is activated, requesting key name");
                mDefaultValue = getDefaultKeyName();
                checkKeyName(mDefaultValue);
            }
        });
    }

    public void tryCreateBackup() {
        // Finishing registration is the callback the base class runs once the backup is done.
        super.tryCreateBackup(() -> postState(FINISH_REGISTRATION));
    }

    public void tryRegisterDevice() {
        // Runs on a new thread so the online check and SDK call stay off the caller's thread;
        // results reach the view only through posted states and errors.
        new Thread(() -> {
            ms("tryRegisterDevice()");
            if (!isOnline()) {
                // Offline: retry posts READY_TO_REGISTER_DEVICE again, skip finishes without
                // registering, and the toolbar action invalidates the key.
                postExtendedError(new ExtendedInfo()
                        .setTitle(getString(R.string.common_error_no_internet))
                        .setDescription(getString(R.string.registration_error_no_connection))
                        .setActionText(getString(R.string.common_action_try_again))
                        .setAction(() -> postState(READY_TO_REGISTER_DEVICE))
                        .setAlternativeActionText(getString(R.string.common_action_skip_for_now))
                        .setAlternativeAction(() -> postState(FINISH_REGISTRATION))
                        .setToolbarAction(() -> postState(INVALIDATE_KEY)));
            } else {
                postLiveProcess(getString(R.string.registration_label_registration_in_progress), null, null);

                ms("tryRegisterPushToken()");

                i("registration shared data: " + SharedData.getInstance());

                // The backup step follows only when mUser.isTemporary() holds and the user was not restored
                // from a backup. A restored user already has one.
                boolean backupRequired = mUser.isTemporary() && !mIsUserRestored;
                int nextStepAfterRegistration = backupRequired
                        ? READY_TO_PREPARE_BACKUP : FINISH_REGISTRATION;
                int stringId = backupRequired
                        ? R.string.common_action_continue : R.string.common_action_finish;
                String pushToken;
                DeviceType tokenType = null;
                // Tokens are tried in order Edna, Firebase, HMS; the first non-null one is
                // registered and its DeviceType goes with it.
                if (SharedData.getInstance().getEdnaPushToken() != null) {
                    pushToken = SharedData.getInstance().getEdnaPushToken();
                    tokenType = DeviceType.Edna;
                } else if (SharedData.getInstance().getFirebasePushToken() != null) {
                    pushToken = SharedData.getInstance().getFirebasePushToken();
                    tokenType = DeviceType.Firebase;
                } else if (SharedData.getInstance().getHMSPushToken() != null){
                    pushToken = SharedData.getInstance().getHMSPushToken();
                    tokenType = DeviceType.HMS;
                    // Only Edna and Firebase registrations lead on to the key backup
                    nextStepAfterRegistration = FINISH_REGISTRATION;
                    stringId = R.string.common_action_finish;
                } else {
                    nextStepAfterRegistration = FINISH_REGISTRATION;
                    stringId = R.string.common_action_finish;
                    pushToken = null;
                }
                // Copies the value into an effectively final local so the lambdas below can
                // capture it.
                int finalNextStep = nextStepAfterRegistration;

                // Used only when no token is available; its actions still lead to the next step,
                // so a missing token never stops the flow.
                ExtendedInfo extendedInfo = new ExtendedInfo()
                        .setTitle(getString(R.string.registration_title_token_registration_failed))
                        .setDescription(getString(R.string.registration_error_in_push_token_registration))
                        .setActionText(getString(stringId))
                        .setAction(() -> postState(finalNextStep))
                        .setToolbarAction(() -> postState(finalNextStep));

                if (pushToken == null) {
                    extendedInfo.setDescription(getString(R.string.registration_error_in_push_token_registration));
                    postExtendedError(extendedInfo);
                    return;
                }
                // Firebase's token is passed alongside the chosen one. If it is null,
                // checkFirebaseToken is called and the token is read again right away, so this
                // helps only if that call fills the value before returning; it may still be null.
                String firebaseToken = SharedData.getInstance().getFirebasePushToken();
                if (firebaseToken == null) {
                    SharedData.getInstance().checkFirebaseToken();
                    firebaseToken = SharedData.getInstance().getFirebasePushToken();
                }
                PushIdHelper helper = new PushIdHelper(pushToken, firebaseToken);
                d("edna push token: " + pushToken + "\nfirebase push token: " + SharedData.getInstance().getFirebasePushToken());
                d("push id json " + helper);
                String pushIdJson = helper.buildPushIdJson().toString();
                DeviceType finalTokenType = tokenType;
                // Uses the keys processor set in moveToPasswordSetup.
                PCUsersManager.registerUser(mUser, pushIdJson, tokenType, mKeysProcessor, new ActionCallback() {

                    @Override
                    public void success() {
                        // On success the method remembers the user for scoring and starts the
                        // mobile SDK. It then stores the user's code name as the app extra before
                        // tryExtractAdditionalInfo reads it, and after the success message it
                        // moves to the chosen next step.
                        SharedData.getInstance().rememberLastUsedUserForScoring(mUser);
                        SharedData.getInstance().startGIBMobileSdk();

                        mLastAppExtra = mUser.getCodeName();
                        SharedData.getInstance().setAppExtra(mUser, mLastAppExtra);
                        tryExtractAdditionalInfo();
                        notifyLiveProcessFinished(getString(R.string.registration_message_registration_successful), 1200, () -> postState(finalNextStep));
                    }

                    @Override
                    public void error(SdkError error) {
                        ExtendedInfo extendedInfo = new ExtendedInfo();
                        extendedInfo.setTitle(getString(R.string.registration_title_registration_failed));
                        // Errors that are not ApiError can only be closed, and closing invalidates the
                        // key.
                        if (!(error instanceof ApiError)) {
                            extendedInfo.setActionText(getString(R.string.common_action_close))
                                    .setAction(() -> postState(INVALIDATE_KEY)).setToolbarAction(() -> postState(INVALIDATE_KEY))
                                    .setDescription(TextTools.getErrorText(error));
                        } else {
                            ApiError apiError = (ApiError) error;
                            // ApiError types 1 and 2 get the connection error text with retry,
                            // skip-to-finish and invalidate options.
                            if (apiError.getType() == 1 || apiError.getType() == 2) {
                                extendedInfo.setDescription(getString(R.string.registration_error_in_connection))
                                        .setActionText(getString(R.string.common_action_try_again))
                                        .setAction(() -> postState(READY_TO_REGISTER_DEVICE))
                                        .setAlternativeActionText(getString(R.string.common_action_skip_for_now))
                                        .setAlternativeAction(() -> postState(FINISH_REGISTRATION))
                                        .setToolbarAction(() -> postState(INVALIDATE_KEY));
                            } else {
                                // Matches only when the HMS token was the one sent and the error
                                // code matches mUser's API version; this branch sets the
                                // HMS-specific description only.
                                if (SharedData.getInstance().getHMSPushToken() != null && finalTokenType == DeviceType.HMS &&
                                        ((mUser.getApiVersion() == 2 && apiError.getErrorCode() == 283) ||
                                                (mUser.getApiVersion() == 3 && apiError.getErrorCode() == 259))) {
                                    extendedInfo.setDescription(getString(R.string.registration_error_in_push_token_registration_for_hms));
                                } else {
                                    extendedInfo.setActionText(getString(R.string.common_action_close))
                                            .setAction(() -> postState(INVALIDATE_KEY))
                                            .setToolbarAction(() -> postState(INVALIDATE_KEY));
                                    // Checks run in this order: HTTP 401, then type 6, then the
                                    // two public key codes, then a generic text. The first match
                                    // wins, and every branch here closes into INVALIDATE_KEY.
                                    if (apiError.getStatusCode() == 401) {
                                        extendedInfo.setDescription(getString(R.string.registration_error_auth_problem));
                                    } else if (apiError.getType() == 6) {
                                        extendedInfo.setDescription(getString(R.string.common_error_device_fingerprint_already_set));
                                    } else if (apiError.getErrorCode() == ApiError.ErrorCode.PUBKEY_IS_EMPTY.getCode()) {
                                        extendedInfo.setDescription(getString(R.string.common_error_public_key_empty));
                                    } else if (apiError.getErrorCode() == ApiError.ErrorCode.PUBKEY_IS_NOT_EMPTY.getCode()) {
                                        extendedInfo.setDescription(getString(R.string.common_error_public_key_already_set));
                                    } else {
                                        extendedInfo.setDescription(TextTools.getErrorText(apiError));
                                    }
                                }
                            }
                        }
                        postExtendedError(extendedInfo);
                    }
                });
            }
        }).start();
    }

    /**
     * Chooses the token the same way as tryRegisterDevice but runs on the caller's thread and does
     * not ask for a fresh Firebase token. On success it only shows the message and moves on. Every
     * error reuses the token failure dialog, whose actions continue to the next step, so a failure
     * here never invalidates the key.
     */
    public void tryRegisterPushToken() {
        ms("tryRegisterPushToken()");
        boolean backupRequired = mUser.isTemporary() && !mIsUserRestored;
        int nextStepAfterRegistration = backupRequired
                ? READY_TO_PREPARE_BACKUP : FINISH_REGISTRATION;
        int stringId = backupRequired
                ? R.string.common_action_continue : R.string.common_action_finish;
        String pushToken;
        DeviceType tokenType = null;
        if (SharedData.getInstance().getEdnaPushToken() != null) {
            pushToken = SharedData.getInstance().getEdnaPushToken();
            tokenType = DeviceType.Edna;
        } else if (SharedData.getInstance().getFirebasePushToken() != null) {
            pushToken = SharedData.getInstance().getFirebasePushToken();
            tokenType = DeviceType.Firebase;
        } else if (SharedData.getInstance().getHMSPushToken() != null){
            pushToken = SharedData.getInstance().getHMSPushToken();
            tokenType = DeviceType.HMS;
            // Only Edna and Firebase registrations lead on to the key backup
            nextStepAfterRegistration = FINISH_REGISTRATION;
            stringId = R.string.common_action_finish;
        } else {
            nextStepAfterRegistration = FINISH_REGISTRATION;
            stringId = R.string.common_action_finish;
            pushToken = null;
        }
        int finalNextStep = nextStepAfterRegistration;

        ExtendedInfo extendedInfo = new ExtendedInfo()
                .setTitle(getString(R.string.registration_title_token_registration_failed))
                .setDescription(getString(R.string.registration_error_in_push_token_registration))
                .setActionText(getString(stringId))
                .setAction(() -> postState(finalNextStep))
                .setToolbarAction(() -> postState(finalNextStep));

        if (pushToken == null) {
            extendedInfo.setDescription(getString(R.string.registration_error_in_push_token_registration));
            postExtendedError(extendedInfo);
            return;
        }
        String firebaseToken = SharedData.getInstance().getFirebasePushToken();
        PushIdHelper helper = new PushIdHelper(pushToken, firebaseToken);
        d("edna push token: " + pushToken + "\nfirebase push token: " + SharedData.getInstance().getFirebasePushToken());
        d("push id json " + helper);
        String pushIdJson = helper.buildPushIdJson().toString();
        DeviceType finalTokenType = tokenType;
        PCUsersManager.registerUser(mUser, pushIdJson, tokenType, mKeysProcessor, new ActionCallback() {

            @Override
            public void success() {
                notifyLiveProcessFinished(getString(R.string.registration_message_registration_successful), 1200, () -> postState(finalNextStep));
            }

            @Override
            public void error(SdkError error) {
                // The description depends on the error kind, and the dialog's actions stay those
                // set above.
                if (error instanceof ApiError) {
                    ApiError apiError = (ApiError) error;
                    if (apiError.getType() == 1 || apiError.getType() == 2) {
                        extendedInfo.setDescription(getString(R.string.registration_error_in_push_token_registration));
                    } else {
                        if (SharedData.getInstance().getHMSPushToken() != null && finalTokenType == DeviceType.HMS &&
                                ((mUser.getApiVersion() == 2 && apiError.getErrorCode() == 283) ||
                                        (mUser.getApiVersion() == 3 && apiError.getErrorCode() == 259))) {
                            extendedInfo.setDescription(getString(R.string.registration_error_in_push_token_registration_for_hms));
                        } else {
                            extendedInfo.setDescription(TextTools.getErrorText(apiError));
                        }
                    }
                } else {
                    extendedInfo.setDescription(TextTools.getErrorText(error));
                }
                postExtendedError(extendedInfo);
            }
        });
    }

    /**
     * The replaced key is deleted before the new one is saved, and mPreviousKey is cleared so that
     * a retry through handleKeySavingError does not delete it a second time. When mUser.isReadyToSign() is
     * false the flow stops here and the only way on is INVALIDATE_KEY.
     */
    public void trySaveUser(Runnable action) {
        ms("trySaveUser()");
        if (!mUser.isReadyToSign()) {
            postExtendedError(new ExtendedInfo()
                    .setTitle(getString(R.string.registration_title_registration_failed))
                    .setDescription(getString(R.string.registration_error_interrupted_for_too_long))
                    .setActionText(getString(R.string.common_action_close))
                    .setAction(() -> postState(INVALIDATE_KEY))
            );
            return;
        }
        if (mPreviousKey != null) {
            PCSDKWrapper.getInstance().deleteUser(mPreviousKey, true);
            mPreviousKey = null;
        }
        // The local save returns 0 on success. Any other code is wrapped in PCError to build the
        // message. A null action continues to device registration; otherwise the caller's action
        // runs instead.
        if (shouldUseOnlinePassword()) {
            i("Performing online password setup");
            postLiveProcess(getString(R.string.common_message_saving_key),
                    null,
                    () -> postAppEvent(AppEvent.BackPressed));
            PCUsersManager.setPassword(mUser, mKeyName, mSavedPassword, new SimpleCallback() {

                @Override
                public void success() {
                    notifyLiveProcessFinished();
                    if (action == null) {
                        postState(READY_TO_REGISTER_DEVICE);
                    } else {
                        action.run();
                    }
                }

                @Override
                public void error(SdkError error) {
                    handleKeySavingError(error);
                }
            });
        } else {
            int result = PCUsersManager.storeUser(mUser, mKeyName, mSavedPassword);
            if (result == 0) {
                if (action == null) {
                    postState(READY_TO_REGISTER_DEVICE);
                } else {
                    action.run();
                }
            } else {
                handleKeySavingError(new PCError(result));
            }
        }
    }

    private void checkPassword(String value, boolean isDefault) {
        ms("checkPassword()");
        // The flag is set before validation, so a rejected value still updates it.
        mCanReusePasswordForBackup = !isDefault;
        if (TextTools.isPasswordValid(value, mUser.getFlagsValue())) {
            mSavedPassword = value;

            // Registers a Password or DefaultPassword method with no extra data;
            // protectKeyWithFingerprint later adds the fingerprint method if the user accepts.
            ProtectionMethod.Type methodType = isDefault ? ProtectionMethod.Type.DefaultPassword : ProtectionMethod.Type.Password;
            mProtectionMethod = new ProtectionMethod(mKeyName, methodType, null);
            SharedData.getInstance().addProtectionMethod(mProtectionMethod);

            // Biometry is offered only for a password the user chose, only when mUser.isLocked() is
            // false and only when the device reports biometry. In every other case the key is
            // saved straight away.
            if (!isDefault && !mUser.isLocked() && BiometryUtils.getInstance().isBiometryAvailable()) {
                Cipher encryptionCipher = CryptoUtils.getInstance().getInitializedCipherForEncryption(false);
                // If the first cipher comes back null because the key was invalidated, one more
                // attempt is made; a second null skips the fingerprint offer and saves the key.
                if (encryptionCipher == null && CryptoUtils.getInstance().isKeyInvalidated()) {
                    i("Key was invalidated, trying to init cipher once more with a new key");
                    encryptionCipher = CryptoUtils.getInstance().getInitializedCipherForEncryption(false);
                }
                if (encryptionCipher != null) {
                    mCryptoObject = new BiometricPrompt.CryptoObject(encryptionCipher);
                    postState(READY_TO_SUGGEST_USING_FINGERPRINT);
                    return;
                }
            }
            trySaveUser(null);
            return;
        }
        int messageId = 0;
        // An invalid value gets the policy text for flags 0 to 3, so flags 2 shows the fair-policy
        // message; any other flags value falls back to the message of PCError(17).
        switch (mUser.getFlagsValue()) {
            case 0:
            case 1:
                messageId = R.string.common_message_password_policy_weak;
                break;
            case 2:
                messageId = R.string.common_message_password_policy_fair;
                break;
            case 3:
                messageId = R.string.common_message_password_policy_strong;
                break;
        }
        if (messageId != 0) {
            getErrorText().postValue(getString(messageId));
        } else {
            getErrorText().postValue(new PCError(17).getMessage());
        }
    }

    /**
     * mUser.isAutoLockEnabled() chooses between the asynchronous and the synchronous call. On
     * success startRegistration runs again, checks activation once more and moves on to the key
     * name.
     */
    private void tryActivate(String code) {
        ms("tryActivate()");
        if (mUser.isAutoLockEnabled()) {
            postLiveProcess(getString(R.string.registration_label_activation_in_progress), null, null);
            // The asynchronous call shows a live process; on error it shows the incorrect-code
            // text, which tryExtractNumberOfAttemptsFromError may extend with attempt details from
            // the error.
            PCUsersManager.activateUser(mUser, code, new ActionListener() {

                @Override
                public void success() {
                    notifyLiveProcessFinished();
                    startRegistration();
                }

                @Override
                public void error(SdkError error) {
                    notifyLiveProcessFinished();
                    getErrorText().postValue(tryExtractNumberOfAttemptsFromError(error,
                            R.string.registration_error_activation_code_incorrect));
                }
            });
        } else {
            // The synchronous call returns 0 on success; any other code is turned into a message
            // through PCError.
            int result = PCUsersManager.activateWithCode(mUser, code);
            if (result == 0) {
                startRegistration();
            } else {
                getErrorText().postValue(new PCError(result).getMessage());
            }
        }
    }

    /**
     * Reads mLastAppExtra, so it must run after the registration success handler assigns it.
     */
    private void tryExtractAdditionalInfo() {
        AppExtraUtils appExtraUtils = AppExtraUtils.getInstance();
        appExtraUtils.tryExtractUsername(mUser);
        appExtraUtils.tryExtractHomepageButton(mLastAppExtra, true);
    }
}
