/*
 * Manages users kept on the device: activation, setting and checking passwords, storing, deleting
 * and importing users, and building the HMAC inputs for server requests. Most public operations
 * have two paths. The offline path works directly on PCUser and the user store. The online path,
 * chosen when user.isAutoLockEnabled() is true, first gets a value from the server through
 * PayControlSdk's eventSender and continues in a callback. The deprecated synchronous methods
 * return int codes, and the others deliver results through callbacks posted to the main thread.
 * Password checks are serialized by passwordLock, and a password that was checked or set
 * successfully goes into KeyCache under the user's password handle, where copyUserState reads it
 * during key renewal.
 */
package tech.brisavik.sdk.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.Semaphore;


import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ActionListener;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.BasicCallback;
import tech.brisavik.sdk.v5.utils.ContextSuccessCallback;
import tech.brisavik.sdk.v5.utils.KeyOperationListener;
import tech.brisavik.sdk.v5.utils.ModelCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.SessionCallback;
import tech.brisavik.sdk.v5.utils.SimpleCallback;
import tech.brisavik.sdk.v5.utils.StringCallback;
import tech.brisavik.sdk.v5.utils.TaskErrorCallback;
import tech.brisavik.sdk.v5.utils.UserCallback;

public class PCUsersManager {
    /**
     * A single permit lets only one password check decrypt and import keys at a time. Because the
     * semaphore is fair, waiting threads get the permit in arrival order.
     */
    protected static final Semaphore passwordLock = new Semaphore(1, true);

    /**
     * Activate PCUser with activation code
     *
     * @param activationCode Activation code.
     * @return 0 in case of success, otherwise an error code.
     */
    @Deprecated
    public static int activateWithCode(PCUser user, String activationCode) {
        PcLogger.info("PCUsersManager", "Activating user with activation code "
                + (activationCode == null ? "null" : "***"));
        // A null or empty code returns 2 before any key work.
        if (activationCode == null || activationCode.length() == 0) {
            return 2;
        }
        // An already activated user returns 0 without importing keys again.
        if (user.isActivated()) return 0;

        // Users that need the online check must use activateUser. This synchronous path returns 37
        // for them.
        if (user.isAutoLockEnabled()) {
            PcLogger.errorMessage("PCUsersManager", "Call activate(PCUser, String, " +
                    "PCActivateCallback) for activation");
            return 37;
        }

        PcLogger.info("PCUsersManager", "   encryptedKeyValue length: " + user.combineKeys().length);

        // Imports the combined key material with the activation code as its password. A non-null
        // result means the import failed.
        SdkError funcResult = user.importKeysWithPassword(user.combineKeys(), activationCode);
        if (funcResult != null) {
            PcLogger.errorMessage("PCUsersManager", "   activation code incorrect");
            // An import error of type 5 is reported as 12, and any other type is returned
            // unchanged, so a type 9 failure returns 9.
            if (funcResult.getType() == 5) {
                return 12;
            } else {
                return funcResult.getType();
            }
        }

        // The status changes only after a successful import, so a failed attempt leaves the user
        // unactivated.
        user.status = PCUser.Status2.ACTIVATED;

        return 0;
    }

    /**
     * Every outcome is posted to callback on the main thread. Offline users go through
     * activateWithCode, and a non-zero code becomes a PCError. Online users need the salt in
     * deviceName, and the server turns the code into a password handle before keys are imported.
     */
    public static void activateUser(PCUser user, String code, ActionListener callback) {
        PcLogger.info("PCUsersManager", "Activating user: activation code " + (code == null ? "null" : "***") +
                "; with online check = " + user.isAutoLockEnabled());

        // Checked here as well, so an online user who is already activated skips the server round
        // trip.
        if (user.isActivated()) {
            PcLogger.warning("PCUsersManager", "User has already been activated");

            PayControlSdk.runOnMainThread(callback::success);
            return;
        }

        if (!user.isAutoLockEnabled()) {
            int result = activateWithCode(user, code);
            if (result == 0) {
                PayControlSdk.runOnMainThread(callback::success);
            } else {
                PayControlSdk.runOnMainThread(() -> failWithCodeAsync(callback, result));
            }
        } else {
            // deviceName holds the salt that SaltCallback stores during online password setting.
            // Without it the online path fails with 37.
            if (user.deviceName == null) {
                PcLogger.errorMessage("PCUsersManager", "Missing credentials salt for online activation");

                PayControlSdk.runOnMainThread(() -> failNotAllowed(callback));

                return;
            }

            // The server's reply is a password handle that replaces the activation code as the
            // import password. The call can also create a task, which is relayed to the caller
            // through onTaskCreated and onTaskCancelled.
            PayControlSdk.getInstance().eventSender.cancelOperation(user, code, new StringCallback() {

                @Override
                public void onMessage(String passwordHandle) {
                    PcLogger.info("PCUsersManager", "Encrypted key value length: " + user.combineKeys().length);

                    PCError pcError = user.activateUser(user.combineKeys(), passwordHandle);

                    if (pcError != null) {
                        PcLogger.errorMessage("PCUsersManager", "Activation code incorrect");

                        PayControlSdk.runOnMainThread(() -> failWithPCError(callback, pcError));
                    } else {
                        user.status = PCUser.Status2.ACTIVATED;

                        PcLogger.info("PCUsersManager", "Successfully activated user");

                        PayControlSdk.runOnMainThread(callback::success);
                    }
                }

                @Override
                public void error(SdkError error) {
                    PayControlSdk.runOnMainThread(() -> failWithError(callback, error));
                }

                @Override
                public void onTaskCreated(PayTask task) {
                    PayControlSdk.runOnMainThread(() -> bindTaskAsync(callback, task));
                }

                @Override
                public void onTaskCancelled() {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                }
            });
        }
    }

    /**
     * Builds an HMAC over the given bytes exactly as they are, with no time slot added. It passes
     * the same first argument, 2, as the other request builders.
     */
    protected static CryptoHelper.HmacResult makeRawRequest(PCUser user, byte[] binaryData) {
        return user.generateHmac(2,
                new PublicKeyHolder(binaryData));
    }

    /**
     * Returns the hex digest of the host app's first signing certificate. It returns an empty
     * string when there are no signers or when any lookup or hashing step throws.
     */
    private static String appSignatureFingerprint() {
        try {
            PackageManager packageManager = PayControlSdk.getContext().getPackageManager();
            // From Android P onward the signing-certificate API replaces the older signatures
            // field, so this flag and the read below both follow the same version test.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                    PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo appInfo = packageManager.getPackageInfo(PayControlSdk.getInstance().getContext().getPackageName(),
                    flags);

            Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                    appInfo.signingInfo.getApkContentsSigners() : appInfo.signatures;

            if (signatures.length > 0) {
                Signature signature = signatures[0];
                // "SHA" is the standard JCA alias for SHA-1, which gives a 20-byte result, or 40
                // hex characters.
                MessageDigest sha1 = MessageDigest.getInstance("SHA");
                sha1.update(signature.toByteArray());
                return CodecUtils.toHex(sha1.digest());
            }
        } catch (Exception e) {
            PcLogger.error("PCUsersManager", "Cannot generate fingerprint", e);
        }

        return "";
    }

    /**
     * Delete the user from local storage
     */
    public static boolean deleteUser(PCUser user) {
        // Order of work: the server-side registration is removed through eventSender first, then
        // the stored record keyed by email, then the key pairs and handles are freed and the
        // listed fields are cleared.
        PayControlSdk.getInstance().eventSender.removeVersion(user);

        // The return value reflects only the store deletion. The in-memory cleanup below runs
        // whatever it returns.
        boolean result = PayControlSdk.getInstance().userStore.deleteRecord(user.getEmail());

        user.clearKeyPair(PCUser.KeyPairType.SIGNATURE);
        user.clearKeyPair(PCUser.KeyPairType.AUTO_SIGNATURE);
        user.free();

        // With email set to null, a later storeUserRecord on this object would take the create-new
        // branch.
        user.label = null;
        user.userId = null;
        user.publicId = null;
        user.deviceId = null;
        user.title = null;
        user.keyStoreAlias = null;
        user.flags = 0;
        user.email = null;
        user.passwordHandle = 0;
        user.credentialsHandle = 0;
        user.publicKey = null;
        user.keyPairReady = false;
        user.name = null;
        user.codeName = null;
        user.status = null;
        user.kAuthEncrypted = null;
        user.kAuth = null;
        user.autoSignAlias = null;
        user.autoSignEnabled = false;
        user.kHmacChecksum = null;
        user.kHmac = null;
        user.backupKey = null;
        user.ecdsaChecksum = null;
        user.scoringSettings = null;
        user.scoringToken = null;
        user.autoPublicKey = null;
        user.autoSignPrivate = null;
        user.deviceName = null;

        return result;
    }

    /**
     * Integer division turns the time into a slot number. For example, 3600 seconds with a
     * 30-second auth timeout gives slot 120, and any two times within one timeout window give the
     * same slot.
     */
    protected static CryptoHelper.HmacResult makeAuthRequest(PCUser user, String scoringData, long codeTimeoutSeconds) {
        long timeSlot = codeTimeoutSeconds / user.getCodeTimeout(PCUser.CodeType.PC_CODE_TYPE_AUTH);
        PublicKeyHolder buffer = new PublicKeyHolder(TlvEncoder.buildStatusData(user, scoringData, timeSlot));

        return user.generateHmac(2, buffer);
    }

    /**
     * Matches the user id (the name the server knows the user by, as pushes and backups give it)
     * ignoring case and returns the first match in store order. Returns null for a null name or
     * when nothing matches.
     */
    public static PCUser findUserByName(String userName) {
        if (userName == null) {
            return null;
        }
        // Reads the whole store on every call, so the cost grows with the number of stored users.
        List<PCUser> users = getAllUsers();
        for (PCUser user : users) {
            if (userName.equalsIgnoreCase(user.getUserId())) {
                return user;
            }
        }
        return null;
    }

    public static void requestCertificateInfo(PCUser user, ModelCallback callback) {
        PcLogger.info("PCUsersManager", "   --- getCertificateInfo");

        PayControlSdk.getInstance().eventSender.requestToken(user, callback);
    }

    /**
     * Returns a hex hash of device identity. Fingerprint version 3 hashes the app signature
     * fingerprint followed by ANDROID_ID. Any other version hashes build fields plus a stored
     * random value, and only the tail of that hash is kept.
     */
    public static String getDeviceFingerprint() {
        StorageManager storeManager = PayControlSdk.getInstance().userStore;

        // Without a store there is no fingerprint version to choose from, so an empty string is
        // returned.
        if (storeManager == null) {
            return "";
        }

        // A length of zero means the full hex string is kept.
        int shortFingerprintLength = 0;

        String stringToEncode;

        if (storeManager.getFingerprintVersion() == 3) {
            stringToEncode = appSignatureFingerprint() +
                    Settings.Secure.getString(PayControlSdk.getContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
        } else {
            // The tail length comes from SyncTimeUtils.maxRetries. If that value is 0, the full
            // hex value is kept as well.
            shortFingerprintLength = SyncTimeUtils.maxRetries;
            stringToEncode = Build.BRAND + "/" +
                    Build.DEVICE + "/" +
                    Build.MODEL + "/" +
                    Build.SERIAL + "/" +
                    Build.HARDWARE +
                    (PayControlSdk.getInstance().userStore != null ?
                            PayControlSdk.getInstance().userStore.getFingerprintRandom() :
                            "");
        }

        String valueAsString = CodecUtils.toHex(WesternCryptoHelper.getInstance().hashString(stringToEncode).data);

        // keep only the tail of the hex value when a short fingerprint is required
        if (shortFingerprintLength != 0) {
            // Keeps the last characters. For example, a 40-character hex value with length 8 keeps
            // characters 32 to 39.
            valueAsString = valueAsString.substring(valueAsString.length() - shortFingerprintLength);
        }

        PcLogger.info("PCUsersManager", "   --- Device fingerprint value is " + valueAsString);

        return valueAsString;
    }

    /**
     * Uses the same slot arithmetic as makeAuthRequest. The device fingerprint in the payload is
     * recomputed on every call.
     */
    protected static CryptoHelper.HmacResult makeFingerprintRequest(PCUser user, long timeSeconds) {
        long timeSlot = timeSeconds / user.getCodeTimeout(PCUser.CodeType.PC_CODE_TYPE_AUTH);
        PublicKeyHolder buffer = new PublicKeyHolder(TlvEncoder.buildSessionData(user, getDeviceFingerprint(), timeSlot));

        return user.generateHmac(2, buffer);
    }

    /**
     * Uses the same slot division, with the push token in the payload.
     */
    protected static CryptoHelper.HmacResult makeVerifyRequest(PCUser user, String pushToken, long timeSeconds) {
        long timeSlot = timeSeconds / user.getCodeTimeout(PCUser.CodeType.PC_CODE_TYPE_AUTH);
        PublicKeyHolder buffer = new PublicKeyHolder(TlvEncoder.buildPublicKeyData(user, pushToken, timeSlot));

        return user.generateHmac(2, buffer);
    }

    public static void requestScoringSettings(PCUser user, SessionCallback callback) {
        PcLogger.info("PCUsersManager", "   --- requestScoringSettings");

        PayControlSdk.getInstance().eventSender.submitRequest(user, callback);
    }

    /**
     * Chooses a parser from the shape of the text through detectSourceType and returns whatever
     * that parser builds. Null, empty or unrecognized input gives null.
     */
    public static PCUser importUser(String sessionData) {
        ImportSource importSource = detectSourceType(sessionData);

        PcLogger.verbose("PCUsersManager", "source type defined as " + importSource);

        if (importSource == null) {
            PcLogger.errorMessage("PCUsersManager", "importUser is going to return null");
            return null;
        }

        return importSource.createImporter().parseSession(sessionData);
    }

    /**
     * Uses the same slot division, with the device type and push token in the payload.
     */
    protected static CryptoHelper.HmacResult makeTemplateRequest(PCUser user,
                                                                 DeviceType deviceType,
                                                                 String pushToken,
                                                                 long timeSeconds) {
        long timeSlot = timeSeconds / user.getCodeTimeout(PCUser.CodeType.PC_CODE_TYPE_AUTH);
        PublicKeyHolder buffer = new PublicKeyHolder(TlvEncoder.buildDeviceData(user, deviceType, pushToken, timeSlot));

        return user.generateHmac(2, buffer);
    }

    public static List<PCUser> getAllUsers() {
        return PayControlSdk.getInstance().userStore.readAllRecords();
    }

    /**
     * Register user on the server
     */
    public static void registerUser(PCUser user, String email, DeviceType deviceType,
                                    KeyOperationListener listener, ActionCallback callback) {
        PcLogger.info("PCUsersManager", "   --- register");

        // The network is checked locally first, so an offline device fails with ApiError 1 without
        // reaching eventSender or starting key generation.
        if (!Utilities.isNetworkAvailable(PayControlSdk.getContext())) {
            PayControlSdk.runOnMainThread(() -> failWithNetworkError(callback));

            return;
        }

        PayControlSdk.getInstance().eventSender.registerWithKeyGenerator(user, email, deviceType, listener, callback);
    }

    public static void registerAuthTemplate(PCUser user, AuthHandler authHandler,
                                            TaskErrorCallback callback) {
        PcLogger.info("PCUsersManager", "   --- registerExtAuthTemplate");

        PayControlSdk.getInstance().eventSender.sendOperation(user, authHandler, callback);
    }

    /**
     * Starts the renewal chain. updateKeys fetches a challenge, and RenewChallengeCallback,
     * RenewRequestCallback, RenewSignatureCallback and RenewActivationCallback run in that order.
     * The chain ends in SymmetricKeysCallback, or in RegisterKeyCallback then ReplaceUserCallback,
     * and both endings report to userCallback.
     */
    public static void renewUserKeys(PCUser user, KeyOperationListener listener, UserCallback userCallback) {
        PcLogger.info("PCUsersManager", " -- renew() for " + user);
        PcLogger.info("PCUsersManager", " -- STEP 1. Getting challenge...");

        PayControlSdk.getInstance().eventSender.updateKeys(user, new RenewChallengeCallback(userCallback, listener, user));
    }

    /**
     * Renews the user with the default key processor singleton.
     */
    public static void renewUser(PCUser user, UserCallback userCallback) {
        renewUserKeys(user, RegularKeysProcessor.getInstance(), userCallback);
    }

    /**
     * Store user on the device for using him on later session
     *
     * @return 0 if succeed, otherwise an error code
     */
    @Deprecated
    public static int storeUser(PCUser user, String keyName, String password) {
        PcLogger.info("PCUsersManager", "   --- store: keyName = " + keyName);
        if (PcLogger.debugEnabled) {
            PcLogger.debug("PCUsersManager", "   password = " + (password == null ? "null" : "***"));
        }

        // A null password skips the policy check. For an existing user, storeUserRecord then keeps
        // the current password. For a new user it fails with 4.
        if ((password != null) && !PasswordPolicy.isPasswordValid(password, user.getFlagsValue())) {
            return 17;
        }

        byte[] binPassword = (password == null ? null : password.getBytes(StandardCharsets.UTF_8));

        SdkError sdkError = storeUserRecord(user, keyName, binPassword);

        // Only a password that was stored and is non-null goes into the cache.
        if ((sdkError == null) && (binPassword != null)) {
            KeyCache.putEntry(user.computePasswordHandle(), binPassword);
        }

        return sdkError == null ? 0 : sdkError.getType();
    }

    /**
     * Set password to encrypt the key on the device and store the key
     *
     * @param keyName  Key's name.
     * @param password User's password for key's protection.
     * @param callback Gets the result of the operation.
     */
    public static void setPassword(PCUser user, String keyName, String password, SimpleCallback callback) {
        // A null or empty password, or an offline user, takes the local storeUser path. Otherwise
        // the password must pass the readiness and policy checks locally before the server is
        // asked for a salt.
        if (password == null || password.isEmpty() || !user.isAutoLockEnabled()) {
            int result = storeUser(user, keyName, password);

            if (result == 0) {
                PayControlSdk.runOnMainThread(() -> succeedCallback(callback));
            } else {
                PayControlSdk.runOnMainThread(() -> failWithCodeCallback(callback, result));
            }
        } else {
            PcLogger.info("PCUsersManager", "Setting a new password online");

            // Fails with 13 when the user cannot sign yet, before any request goes to the server.
            if (!user.isReadyToSign()) {
                PayControlSdk.runOnMainThread(() -> failWithCode13(callback));

                return;
            }

            if (!PasswordPolicy.isPasswordValid(password, user.getFlagsValue())) {
                PayControlSdk.runOnMainThread(() -> failWithCode17(callback));

                return;
            }

            // SaltCallback stores the salt in deviceName and continues with ExportCallback, which
            // stores the record and reports to callback.
            PayControlSdk.getInstance().eventSender.requestStatus(user, new SaltCallback(user, password, keyName, callback));
        }
    }

    /**
     * Check user's password
     *
     * @return 0 if succeed, otherwise PCError code
     */
    @Deprecated
    public static int submitPassword(PCUser user, String password) {
        PcLogger.info("PCUsersManager", "   --- submitPassword");
        if (PcLogger.debugEnabled) {
            PcLogger.debug("PCUsersManager", "   password: " + (password == null ? "null" : "***"));
        }

        // A null or empty password returns 4 without taking the lock.
        if ((password == null) || (password.length() == 0)) {
            return 4;
        }

        byte[] binPassword = password.getBytes(StandardCharsets.UTF_8);
        // The password's UTF-8 bytes are both checked and cached, so the cached value matches what
        // setPassword would later decode.
        SdkError sdkError = checkPasswordLocked(user, binPassword);
        if (sdkError == null) {
            KeyCache.putEntry(user.computePasswordHandle(), binPassword);
        }

        return sdkError == null ? 0 : sdkError.getType();
    }

    public static void submitPasswordForUser(PCUser user, String password, BasicCallback callback) {
        PcLogger.info("PCUsersManager", "Submitting password for " + user.name +
                "; online credentials required? " + user.isAutoLockEnabled());

        // An offline user is checked synchronously, and the int result is turned into a PCError
        // for the callback.
        if (!user.isAutoLockEnabled()) {
            int result = submitPassword(user, password);

            if (result == 0) {
                PayControlSdk.runOnMainThread(callback::success);
            } else {
                PayControlSdk.runOnMainThread(() -> failWithCode(callback, result));
            }

            return;
        }

        // The online check needs the salt that online password setting stored in deviceName.
        // Without it, the call fails with 37.
        if (user.deviceName == null) {
            PcLogger.errorMessage("PCUsersManager", "Missing credentials salt for online password check");

            PayControlSdk.runOnMainThread(() -> failWithCode37(callback));

            return;
        }

        // verifyPin returns a base64 handle. The handle, not the typed password, is checked
        // against the keys, while the typed password is what goes into KeyCache.
        PayControlSdk.getInstance().eventSender.verifyPin(
                user,
                password,
                new StringCallback() {
                    @Override
                    public void onMessage(String passwordHandle) {
                        PcLogger.info("PCUsersManager", "Successfully checked credentials online");

                        PCError pcError = checkPasswordLocked(user, CodecUtils.base64Decode(passwordHandle));

                        if (pcError == null) {
                            KeyCache.putEntry(user.computePasswordHandle(), password.getBytes(StandardCharsets.UTF_8));

                            PayControlSdk.runOnMainThread(callback::success);
                        } else {
                            PayControlSdk.runOnMainThread(() -> failWithPCError(callback, pcError));
                        }
                    }

                    @Override
                    public void error(SdkError error) {
                        PayControlSdk.runOnMainThread(() -> failWithError(callback, error));
                    }
                }
        );
    }

    /**
     * Holds passwordLock for the whole check. It decrypts two auth values through the hardware
     * layer and verifies their concatenation against kHmacChecksum, then tries to import the keys
     * with passwordValue. A wrong or correct password is reported to the server as an event whose
     * own result is only logged. Returns null on success, PCError 16 when the checksums differ, or
     * the import error.
     */
    private static PCError checkPasswordLocked(PCUser user, byte[] passwordValue) {
        // Waiting for the permit is not cut short by interrupts. The finally block releases the
        // permit on every return, including the early ones.
        passwordLock.acquireUninterruptibly();

        try {
            byte[] hash = user.getHardwareLayer().decrypt(user.getKAuth());
            byte[] kauth = user.getHardwareLayer().decrypt(user.kAuth);

            // The checksum covers the two decrypted values joined in this order.
            byte[] concatenatedAuthValue = user.concatBytes(hash, kauth);

            if (!user.verifyChecksum(user.kHmacChecksum, concatenatedAuthValue)) {
                PcLogger.errorMessage("PCUsersManager", "Checksums do not match");
                return new PCError(16);
            }

            PCError pcError = user.importEncryptedKeys(hash, passwordValue);

            if (pcError != null) {
                PcLogger.info("PCUsersManager", "Password is invalid. Sending event to server");

                // The event is sent asynchronously and its failure is only logged, so the caller
                // gets the import error either way.
                PayControlSdk.getInstance().eventSender.sendSecurityEvent(user, new EventPayload(EventPayload.EventType.PasswordIncorrect),
                        new ContextSuccessCallback() {
                            @Override
                            public void success() {
                                PcLogger.debug("PCUsersManager",
                                        "The event about submitting wrong password is registered successfully");
                            }

                            @Override
                            public void error(PCError error, ApiError apiError) {
                                PcLogger.errorMessage("PCUsersManager", "Cannot register event about submitting wrong password: " +
                                        (error == null ? apiError : error).getMessage());
                            }
                        });

                return pcError;
            }

            PcLogger.info("PCUsersManager", "Password is valid, saving to handles table");

            PayControlSdk.getInstance().eventSender.sendSecurityEvent(
                    user, new EventPayload(EventPayload.EventType.PasswordCorrect),
                    new ContextSuccessCallback() {
                        @Override
                        public void success() {
                            PcLogger.debug("PCUsersManager",
                                    "The event about submitting correct password is registered successfully");
                        }

                        @Override
                        public void error(PCError error, ApiError apiError) {
                            PcLogger.errorMessage("PCUsersManager",
                                    "Cannot register event about submitting correct password: " +
                                            (error == null ? apiError : error).getMessage());
                        }
                    });
        } finally {
            passwordLock.release();
        }

        return null;
    }

    /**
     * Returns the store's int result, where 0 means success, as storeUserRecord reads it.
     */
    protected static int updateUser(PCUser user) {
        PcLogger.info("PCUsersManager", "   --- update");
        return PayControlSdk.getInstance().userStore.updateRecord(user);
    }

    /**
     * Classifies the text by shape only. Text in braces becomes storage when it contains the
     * KEY_NAME field name and jsonV3 otherwise. Text in angle brackets becomes xml. A first line
     * of exactly three characters becomes qrValue. Anything else gives null.
     */
    protected static ImportSource detectSourceType(String userData) {
        PcLogger.debug("PCUsersManager", "source user data: " + userData);

        if ((userData == null) || userData.isEmpty()) {
            return null;
        }

        // begins with { and ends with }
        if (userData.startsWith("{") && userData.endsWith("}")) {
            // This is a plain substring search, so the field name appearing anywhere in the text,
            // including inside a value, selects storage.
            if (userData.contains(StorageManager.UserKeyField.KEY_NAME.getValue())) {
                return ImportSource.storage;
            } else {
                return ImportSource.jsonV3;
            }
        }

        // begins with < and ends with >
        if (userData.startsWith("<") && userData.endsWith(">")) {
            return ImportSource.xml;
        }

        // For example, "ABC\nrest" has the first line "ABC", which has three characters, so the
        // text is treated as a QR value.
        String[] vals = userData.split("\n", 7);
        if (vals.length > 0) {
            // a first line of exactly 3 characters marks a QR value
            if (vals[0].length() == 3) {
                return ImportSource.qrValue;
            }
        }

        return null;
    }

    /**
     * Unlike the other builders, buildTransactionId receives only the code and the slot, not the
     * user.
     */
    protected static CryptoHelper.HmacResult makeCodeRequest(PCUser user, String code,
                                                             long codeTimeoutSeconds) {
        long timeSlot = codeTimeoutSeconds / user.getCodeTimeout(PCUser.CodeType.PC_CODE_TYPE_AUTH);
        PublicKeyHolder buffer = new PublicKeyHolder(TlvEncoder.buildTransactionId(code, timeSlot));

        return user.generateHmac(2, buffer);
    }

    /**
     * Frees the key handles of each user the store returns.
     */
    protected static void freeAllKeyHandles() {
        PcLogger.info("PCUsersManager", "   --- freeAllKeysHandles");
        for (PCUser usr : getAllUsers()) {
            usr.free();
        }
    }

    /**
     * With no buffer, the user's HMAC over the confirmation data is used. With a buffer, the
     * user's crypto helper computes the confirmation code from it. The fields named transaction
     * and amount carry the user and the time value.
     */
    protected static CryptoHelper.HmacResult makeSignRequest(PCUser user, Transaction transaction,
                                                             long codeTimeoutSeconds, byte[] buffer) {
        TransactionDataProvider requestData = transaction.createConfirmationData();
        requestData.transaction = user;
        requestData.amount = codeTimeoutSeconds;

        return buffer == null ? user.generateHmac(1, requestData) :
                user.selectCryptoHelper().calculateConfirmationCode(buffer, requestData);
    }

    /**
     * Works like makeSignRequest, but the data provider is built from the given string.
     */
    protected static CryptoHelper.HmacResult makeSignRequestWithString(PCUser user, Transaction transaction, String Data,
                                                                       long codeTimeSeconds, byte[] toHash) {
        TransactionDataProvider requestData = transaction.createDataProvider(Data);
        requestData.transaction = user;
        requestData.amount = codeTimeSeconds;

        return toHash == null ? user.generateHmac(1, requestData) :
                user.selectCryptoHelper().calculateConfirmationCode(toHash, requestData);
    }

    /**
     * Last phase of renewal. It carries settings from the old user to the new one and may export a
     * new private key. It then deletes the old user and stores the new one with the old cached
     * password through setPassword. The cached password and the key name must be read before
     * deleteUser, which clears the old user's fields, including its password handle and name.
     */
    static void copyUserState(PCUser srcUser, PCUser dstUser,
                              TransactionDataBase data, SimpleCallback callback) {
        dstUser.scoringSettings = srcUser.scoringSettings;
        dstUser.scoringToken = srcUser.scoringToken;
        dstUser.autoSignEnabled = srcUser.autoSignEnabled;
        dstUser.deviceName = srcUser.deviceName;
        // binaryData becomes the new public key and confirmCodeLength becomes signatureAlias, both
        // copied as they are.
        dstUser.publicKey = data.binaryData;
        dstUser.signatureAlias = data.confirmCodeLength;

        // A new software private key is exported first; a failure stops before the
        // old user is touched.
        if (data.source != null) {
            PCError exportResult = dstUser.exportEcdsaKey(data.source);

            if (exportResult != null) {
                callback.error(exportResult);
                return;
            }

            PcLogger.info("PCUsersManager", "New private key is successfully exported with default password");
        }

        // Get raw password to re-export keys with the same password later
        byte[] passwordBytes = KeyCache.getKeyBytes(srcUser.computePasswordHandle());
        // Saved here because deleteUser sets srcUser.name to null.
        String userKeyName = srcUser.name;

        // A missing cache entry stops with PCError 6 before the old user is deleted.
        if (passwordBytes == null) {
            PcLogger.errorMessage("PCUsersManager", "Cannot re-export keys. Now old keys are deleted and new keys are broken");
            callback.error(new PCError(6));
            return;
        }

        if (!deleteUser(srcUser)) {
            PcLogger.errorMessage("PCUsersManager", "Failed to delete old user");
            callback.error(new PCError(6));
            return;
        }

        String password = new String(passwordBytes);
        if (PcLogger.debugEnabled) {
            PcLogger.debug("PCUsersManager", "Storing new user with old password");
        }

        // setPassword picks offline or online storing from the new user's isAutoLockEnabled and
        // reports to the same callback.
        setPassword(dstUser, userKeyName, password, callback);
    }

    protected static void registerAutoSignKey(PCUser user, ActionCallback callback) {
        PcLogger.info("PCUsersManager", "   --- registerAutoSignPublicKey");

        PayControlSdk.getInstance().eventSender.requestKeys(user, callback);
    }

    /**
     * A non-empty email marks a user that is already stored. Such a user may be renamed, with 8
     * returned when the new name belongs to another user, may be re-encrypted with value if one is
     * given, and is then updated. Otherwise the new record needs a value (4), a name (3) and a
     * free name (8) before the keys are re-encrypted with value and stored under keyName.
     */
    static PCError storeUserRecord(PCUser user, String keyName, byte[] value) {
        boolean isUpdate = (user.email != null) && !user.email.isEmpty();
        if (isUpdate) {
            PcLogger.info("PCUsersManager", "   --- update");

            if ((keyName != null) && !keyName.isEmpty()) {
                String currentName = user.getName();
                // Renaming to the same name in different case, such as "Main" to "MAIN", skips the
                // taken-name check.
                if (!currentName.equalsIgnoreCase(keyName)) {
                    if (PayControlSdk.getInstance().userStore.hasUserName(keyName)) {
                        return new PCError(8);
                    }
                }
                user.name = keyName;
            }

            if (value != null && value.length > 0) {
                // A failed re-encryption returns before the record is updated or any event is
                // sent.
                PCError pcError = user.changePassword(value);// update password

                if (pcError != null) {
                    return pcError;
                }

                // The event is fire-and-forget, and its failure is only logged.
                PayControlSdk.getInstance().eventSender.sendSecurityEvent(
                        user,
                        new EventPayload(EventPayload.EventType.PasswordChanged),
                        new ContextSuccessCallback() {
                            @Override
                            public void success() {
                                PcLogger.debug("PCUsersManager", "The event about password change is registered successfully");
                            }

                            @Override
                            public void error(PCError error, ApiError apiError) {
                                PcLogger.errorMessage("PCUsersManager", "Cannot register event about password change: " +
                                        (error == null ? "unknown reason" : error.getMessage()));
                            }
                        }
                );
            }

            int result = updateUser(user);

            PcLogger.info("PCUsersManager", "   updated with result: " + result);

            // Any non-zero store result is wrapped in a PCError with the same code.
            return result != 0 ? new PCError(result) : null;
        } else {
            PcLogger.info("PCUsersManager", "   - create new record");

            if ((value == null) || (value.length == 0)) {
                return new PCError(4);
            }

            if ((keyName == null) || keyName.length() == 0) {
                return new PCError(3);
            }

            if (PayControlSdk.getInstance().userStore.hasUserName(keyName)) {
                return new PCError(8);
            }

            PcLogger.info("PCUsersManager", "   Key to store has been checked successfully");

            PCError pcError = user.changePassword(value);

            if (pcError != null) {
                return pcError;
            }

            PcLogger.info("PCUsersManager", "   keys exported with a new password successfully");

            int result = PayControlSdk.getInstance().userStore.storeRecord(user, keyName);

            PcLogger.info("PCUsersManager", "   stored with result " + result);

            return result != 0 ? new PCError(result) : null;
        }
    }

    private static void failWithCode(BasicCallback callback, int code) {
        callback.error(new PCError(code));
    }

    private static void failWithCode13(SimpleCallback callback) {
        callback.error(new PCError(13));
    }

    private static void failWithCode17(SimpleCallback callback) {
        callback.error(new PCError(17));
    }

    private static void failWithCode37(BasicCallback callback) {
        callback.error(new PCError(37));
    }

    private static void failWithCodeCallback(SimpleCallback callback, int result) {
        callback.error(new PCError(result));
    }

    /**
     * Posts to the main thread a second time, so success runs one loop turn after the error path's
     * callback would.
     */
    private static void succeedCallback(SimpleCallback callback) {
        PayControlSdk.runOnMainThread(callback::success);
    }

    private static void failNotAllowed(ActionListener callback) {
        callback.error(new PCError(37));
    }

    private static void failWithCodeAsync(ActionListener callback, int result) {
        callback.error(new PCError(result));
    }

    private static void failWithNetworkError(ActionCallback callback) {
        callback.error(new ApiError(1));
    }

    private static void failWithPCError(ActionListener callback, PCError error) {
        callback.error(error);
    }

    private static void failWithError(ActionListener callback, SdkError error) {
        callback.error(error);
    }

    private static void bindTaskAsync(ActionListener callback, PayTask task) {
        callback.onTaskCreated(task);
    }

    private static void failWithPCError(BasicCallback callback, PCError error) {
        callback.error(error);
    }

    private static void failWithError(BasicCallback callback, SdkError error) {
        callback.error(error);
    }

    /**
     * Each source maps to one parser, and createImporter builds a new parser on every call.
     */
    enum ImportSource {
        qrValue, jsonV3, xml, storage;

        public SessionParser createImporter() {
            switch (this) {
            case xml:
                return new UserXmlParser();
            case jsonV3:
                return new UserJsonImporter();
            case qrValue:
                return new TextLicenseParser();
            case storage:
                return new UserFromStorageImporter();
            default:
                return null;
            }
        }
    }
}
