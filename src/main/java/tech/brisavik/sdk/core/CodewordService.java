/*
 * Backs up a user by a random codeword protected with a password, and restores the user from that
 * backup. enrollCodeword checks a temporary user and registers a new codeword as its auth
 * template. It then derives a key-encryption key from the password and user id, encrypts the
 * codeword under a fresh IV, and returns the base64 ciphertext inside a UserBackupData.
 * restoreCodeword reverses this: it derives the key again, decrypts the codeword and passes it to
 * loadCodeword, which sends the backup to the server and activates the returned user. Each
 * outcome, success or error, reaches the caller's callback through PayControlSdk.runOnMainThread.
 */
package tech.brisavik.sdk.core;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import tech.brisavik.sdk.v5.utils.ActionListener;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.CallbackUtils;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.TaskErrorCallback;
import tech.brisavik.sdk.v5.utils.TypedErrorCallback;
import tech.brisavik.sdk.v5.utils.UserErrorCallback;

/**
 * This class provides functions for codeword enrollment and for user restoration from a codeword backup.
 * {@link CryptoHelper} is used to encrypt and decrypt the codeword.
 */
public class CodewordService {

    /**
     * This method performs user restoration from codeword.
     *
     * @param data                    User backup data with encoded codeword and related data
     * @param password                Password string
     * @param userErrorCallback       The result callback to receive a user object or an error
     */
    public static void restoreCodeword(UserBackupData data, String password, UserErrorCallback userErrorCallback) {

        // The password is checked before any backup field is read. The data argument must itself
        // be non-null, since the next check dereferences it.
        if (password == null || password.isEmpty()) {
            PayControlSdk.runOnMainThread(() -> userErrorCallback.error(new PCError(4), null));
            return;
        }
        // All four fields used later must be present. The IV is not checked here and goes straight
        // to decrypt.
        if (data.getUserId() == null || data.getSystemId() == null || data.getExternalUrl() == null || data.getEncodedCodeword() == null) {
            PayControlSdk.runOnMainThread(() -> userErrorCallback.error(new PCError(33), null));
            return;
        }

        CryptoHelper cryptoHelper;
        // Any key version below 6 selects WesternCryptoHelper whatever the type. From version 6
        // on, type 1 selects GostCryptoHelper and any other type selects WesternCryptoHelperV6.
        // For example, keyVersion 5 with type 1 still takes the first branch.
        if (data.keyVersion < 6) {
            cryptoHelper = WesternCryptoHelper.getInstance();
        } else if (data.type == 1) {
            cryptoHelper = GostCryptoHelper.getInstance();
        } else {
            cryptoHelper = WesternCryptoHelperV6.getInstance2();
        }

        // The password and the user id, both as UTF-8 bytes, are the two inputs of the key
        // derivation. A derivation error ends the restore with that same error.
        CryptoHelper.KeyResult kekResult = cryptoHelper.deriveKek(password.getBytes(StandardCharsets.UTF_8), data.getUserId().getBytes(StandardCharsets.UTF_8));
        if (kekResult.error != null) {
            PayControlSdk.runOnMainThread(() -> userErrorCallback.error(kekResult.error, null));
            return;
        }
        // The stored codeword is base64 text. It is decoded back to ciphertext and decrypted with
        // the derived key and the IV saved at enrollment.
        CryptoHelper.HmacResult decResult = cryptoHelper.decrypt(kekResult.key, CodecUtils.base64Decode(data.getEncodedCodeword()), data.getIv());
        if (decResult.error != null) {
            PcLogger.errorMessage("PCUserRestore", "Failed to decrypt codeword: " + decResult.error);
            PayControlSdk.runOnMainThread(() -> userErrorCallback.error(decResult.error, null));
            return;
        }

        byte[] codeword = decResult.data;
        // A decrypt result with neither an error nor data is reported as error code 7, the same
        // code enrollCodeword uses when encryption yields no data.
        if (codeword == null) {
            PayControlSdk.runOnMainThread(() -> userErrorCallback.error(new PCError(7), null));
        } else {
            // The decrypted bytes become a String using the platform default charset. The cast
            // relies on createWithData returning a CodewordAuthData for PC_CODEWORD.
            CodewordAuthData authData = (CodewordAuthData) AuthHandler.createWithData(PCUser.AuthMethod.PC_CODEWORD, new String(codeword));
            loadCodeword(data, authData, userErrorCallback);
        }
    }

    /**
     * Runs two asynchronous steps in order. The backup and auth handler go to
     * eventSender.sendPaymentFromBackup, and only the user that call returns is then activated.
     * The caller's success fires only after both steps succeed, and an error from either step ends
     * the chain.
     */
    private static void loadCodeword(UserBackupData data, AuthHandler authHandler, UserErrorCallback userErrorCallback) {
        PayControlSdk.getInstance().eventSender.sendPaymentFromBackup(data, authHandler, new UserErrorCallback() {
            @Override
            public void success(PCUser user) {
                PCUsersManager.activateUser(user, user.userId, new ActionListener() {
                    @Override
                    public void success() {
                        PayControlSdk.runOnMainThread(() -> userErrorCallback.success(user));
                    }

                    @Override
                    public void error(SdkError error) {
                        // An activation error is split by type: a PCError fills the first callback
                        // argument, and any other SdkError is passed as an ApiError in the second.
                        if (error instanceof PCError) {
                            PayControlSdk.runOnMainThread(() -> userErrorCallback.error((PCError) error, null));
                        } else {
                            PayControlSdk.runOnMainThread(() -> userErrorCallback.error(null, (ApiError) error));
                        }
                    }


                    @Override
                    public void onTaskCreated(PayTask task) {
                        // Task creation and cancellation on both nested callbacks are forwarded to
                        // CallbackUtils, just as in enrollCodeword.
                        CallbackUtils.bindTaskCallback(this, task);
                    }

                    @Override
                    public void onTaskCancelled() {
                        CallbackUtils.bindCallback(this);
                    }
                });
            }

            @Override
            public void error(PCError error, ApiError apiError) {
                PayControlSdk.runOnMainThread(() -> userErrorCallback.error(error, apiError));
            }

            @Override
            public void onTaskCreated(PayTask task) {
                CallbackUtils.bindTaskCallback(this, task);
            }

            @Override
            public void onTaskCancelled() {
                CallbackUtils.bindCallback(this);
            }
        });
    }

    /**
     * Codeword is generated by SDK and has to be backed up by the app inside {@link UserBackupData}.
     * This function provides backup data if codeword for password has been enrolled.
     *
     * @param user               {@link PCUser} object
     * @param password           User password
     * @param typedErrorCallback The result callback to receive backup data with encoded codeword or an error
     */
    public static void enrollCodeword(PCUser user, String password, TypedErrorCallback typedErrorCallback) {
        // Checks run in a fixed order: temporary state, then the password policy, then codeword
        // support. Each check fails with its own error code before anything is generated or
        // registered.
        if (!user.isTemporary()) {
            PayControlSdk.runOnMainThread(() -> typedErrorCallback.error(new PCError(34), null));
            return;
        }
        // The password must pass PasswordPolicy with the second argument 1, otherwise error code
        // 17 is returned.
        if (!PasswordPolicy.isPasswordValid(password, 1)) {
            PayControlSdk.runOnMainThread(() -> typedErrorCallback.error(new PCError(17), null));
            return;
        }
        // Arrays.asList wraps the user's auth method array so contains can look for PC_CODEWORD. A
        // user without that method gets error code 18.
        List<PCUser.AuthMethod> authMethods = Arrays.asList(user.authMethods);
        if (!authMethods.contains(PCUser.AuthMethod.PC_CODEWORD)) {
            PayControlSdk.runOnMainThread(() -> typedErrorCallback.error(new PCError(18), null));
            return;
        }

        // The codeword is a 64-character random string. It is registered as the user's codeword
        // template and leaves this method only in encrypted form inside the backup.
        String codeword = SyncTimeUtils.generateRandomString(64);

        // The backup is built only in the success callback. A failed registration therefore yields
        // just an ApiError and no backup data. The callback captures the same codeword string that
        // is registered here.
        PCUsersManager.registerAuthTemplate(user, (CodewordAuthData) AuthHandler.createWithData(PCUser.AuthMethod.PC_CODEWORD, codeword),
                new TaskErrorCallback() {
                    @Override
                    public void success() {
                        // Some user fields are stored under other names: publicId becomes systemId
                        // and deviceId becomes externalUrl, and restoreCodeword requires both to
                        // be non-null. type and version become type and keyVersion, the two values
                        // restoreCodeword uses to pick its crypto helper.
                        UserBackupData data = new UserBackupData();
                        data.userId = user.userId;
                        data.systemId = user.publicId;
                        data.externalUrl = user.deviceId;
                        data.userName = user.name;
                        data.type = user.type;
                        data.keyVersion = user.version;
                        // Each enrollment gets a fresh 16-byte IV from SecureRandom. It is stored
                        // unencrypted in the backup because restoreCodeword passes it to decrypt.
                        data.iv = new byte[16];
                        SecureRandom random = new SecureRandom();
                        random.nextBytes(data.iv);

                        //generate KEK (a kind of master key)
                        CryptoHelper.KeyResult derivedKey = user.selectCryptoHelper().deriveKek(password.getBytes(StandardCharsets.UTF_8), user.userId.getBytes());
                        if (derivedKey.error != null) {
                            PcLogger.errorMessage("PCUserRestore", "Failed to generate KEK");
                            PayControlSdk.runOnMainThread(() -> typedErrorCallback.error(derivedKey.error, null));
                            return;
                        }

                        // Encrypt the codeword with the KEK
                        CryptoHelper.HmacResult encryptAttempt = user.selectCryptoHelper().encrypt(derivedKey.key, codeword.getBytes(), data.iv);
                        if (encryptAttempt.error != null) {
                            PcLogger.errorMessage("PCUserRestore", "Failed to encrypt codeword: " + encryptAttempt.error);
                            PayControlSdk.runOnMainThread(() -> typedErrorCallback.error(encryptAttempt.error, null));
                            return;
                        }

                        byte[] encrypted = encryptAttempt.data;
                        if (encrypted == null) {
                            PayControlSdk.runOnMainThread(() -> typedErrorCallback.error(new PCError(7), null));
                        } else {
                            // Base64 turns the ciphertext into text that restoreCodeword later
                            // decodes with CodecUtils.base64Decode.
                            data.encodedCodeword = CodecUtils.base64Encode(encrypted);
                            PayControlSdk.getInstance();
                            // creationTime is set from PayControlSdk.getServerTime, and deviceName
                            // from the sessionTimer model.
                            data.creationTime = PayControlSdk.getServerTime();
                            data.deviceName = PayControlSdk.getInstance().sessionTimer.getModel();
                            PayControlSdk.runOnMainThread(() -> typedErrorCallback.success(data));
                        }
                    }

                    @Override
                    public void error(ApiError apiError) {
                        // A registration failure carries only an ApiError, so the first argument
                        // is null.
                        PayControlSdk.runOnMainThread(() -> typedErrorCallback.error(null, apiError));
                    }

                    @Override
                    public void onTaskCreated(PayTask task) {
                        CallbackUtils.bindTaskCallback(this, task);
                    }

                    @Override
                    public void onTaskCancelled() {
                        CallbackUtils.bindCallback(this);
                    }
                });

    }
}
