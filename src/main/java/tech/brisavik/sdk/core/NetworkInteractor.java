/*
 * Implements the transaction and device registration requests of PcNetworkClient at API level 1,
 * which it reports as both its current and minimum level. Most requests build a Bundle of form
 * fields, add an auth_code holding the hex of an HMAC that PCUsersManager computes over request
 * values and the corrected time in seconds, and POST it through sendRequest with the session
 * timer. Listener outcomes are posted to the main thread. Registration is a chain:
 * registerWithKeyGenerator, the fingerprint step when it applies, then ensureKeyPair, which either
 * uploads a new key pair or goes straight to registerDevice.
 */
package tech.brisavik.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.ContextSuccessCallback;
import tech.brisavik.sdk.v5.utils.KeyOperationListener;
import tech.brisavik.sdk.v5.utils.KeyPairCallback;
import tech.brisavik.sdk.v5.utils.ListResultCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.StringArrayListener;

public class NetworkInteractor extends PcNetworkClient {

    protected NetworkInteractor(String apiUrl, Context context) {
        super(apiUrl, context);
    }

    /**
     * Asks for the user's transactions in three pending states; the listener gets a String array
     * on success, and failures reach it only as ApiError values.
     */
    @Override
    public void getTransactions(final PCUser user,
                                final StringArrayListener callback) {
        final String TAG = "PCNetworkInteractorV1";

        Bundle params = new Bundle();
        final String userId = user.getUserId();
        params.putString("user_id", userId);
        // The same three statuses go out both as an array field and, joined with commas as
        // "initialized,pushSent,dataSent", as the HMAC input, so the two must stay in step.
        String[] trStatus = {"initialized", "pushSent", "dataSent"};
        params.putStringArray("transaction_status", trStatus);
        final String status = TextUtils.join(",", trStatus);

        // When the HMAC cannot be computed, no request is sent and the listener gets ApiError(3)
        // on the main thread.
        CryptoHelper.HmacResult result = PCUsersManager.makeAuthRequest(user, status, SyncTimeUtils.controller.getCorrectedTimeSeconds());
        if (result.error != null) {
            PcLogger.errorMessage(TAG, "Failed to calculate confirmation code: " + result.error.getMessage());
            PayControlSdk.runOnMainThread(() -> failTransactions(callback));
            return;
        }
        params.putString("auth_code", CodecUtils.toHex(result.data));
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_TRANSACTIONS), ApiService.HttpMethod.POST, params,
                PayControlSdk.getInstance().sessionTimer, user, new ResultListener() {

                    @Override
                    public void onTaskCreated(PayTask task) {
                        PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResult(TaskResult result) {
                        if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                            PayControlSdk.runOnMainThread(() -> callback.onTaskCancelled());
                        } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                            if (result.getData() instanceof ApiError) {
                                PayControlSdk.runOnMainThread(() -> callback.error((ApiError) result.getData()));
                            } else if (result.getData() instanceof PCError) {
                                PcLogger.errorMessage(TAG, "Network request was not performed: " +
                                        ((PCError) result.getData()).getMessage());
                                // A PCError means a local failure; it is logged and replaced by
                                // ApiError(3), the same code used when the HMAC fails.
                                PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(3)));
                            }

                        } else {
                            // On success the payload is cast to String[], so the response handling
                            // must deliver that type.
                            PayControlSdk.runOnMainThread(() -> callback.success((String[]) result.getData()));
                        }
                    }
                });
    }

    /**
     * Local failure path for getTransactions; its ApiError(3) matches the code used for a PCError
     * from the request.
     */
    private static void failTransactions(StringArrayListener callback) {
        callback.error(new ApiError(3));
    }

    /**
     * Declines with the reason and code taken from DeclineInfo; unlike the signed requests here,
     * it carries no auth_code field.
     */
    @Override
    public void declineTransaction(PCUser user, String transactionId, DeclineInfo declineInfo, final ContextSuccessCallback callback) {
        Bundle params = new Bundle();
        params.putString("transaction_id", transactionId);
        params.putString("decline_reason", declineInfo.getReason());
        params.putString("decline_code", declineInfo.getCode());
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_DECLINE_TRANSACTION), ApiService.HttpMethod.POST, params, PayControlSdk.getInstance().sessionTimer,
                user, new ResultListener() {
                    @Override
                    public void onTaskCreated(PayTask task) {
                        PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResult(TaskResult result) {
                        if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                            PayControlSdk.runOnMainThread(() -> callback.onTaskCancelled());
                        } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                            if (result.getData() instanceof ApiError) {
                                // ContextSuccessCallback.error takes a PCError and an ApiError,
                                // and in these calls exactly one is non-null: server errors go in
                                // the second slot and local ones in the first.
                                PayControlSdk.runOnMainThread(() -> callback.error(null, (ApiError) result.getData()));
                            } else if (result.getData() instanceof PCError) {
                                PayControlSdk.runOnMainThread(() -> callback.error((PCError) result.getData(), null));
                            }

                        } else {
                            PayControlSdk.runOnMainThread(() -> callback.success());
                        }
                    }
                });
    }

    /**
     * Makes no network call and always reports ApiError(7) to the caller on the main thread.
     */
    @Override
    public void rejectAuthentication(PCUser user, EventPayload callback, final ContextSuccessCallback result) {
        PayControlSdk.runOnMainThread(() -> failConfirm(result));
    }

    /**
     * Sends the confirm code and signature already held by the ByteCallback, so both must be
     * computed before this call; no auth_code is added.
     */
    @Override
    public void confirmTransaction(PCUser user, String transactionId, final ByteCallback callback, String keyId, final ContextSuccessCallback result) {
        Bundle params = new Bundle();
        params.putString("transaction_id", transactionId);

        params.putString("confirm_code", callback.getConfirmCode());
        params.putString("signature", callback.getSignature());
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_CONFIRM_TRANSACTION), ApiService.HttpMethod.POST, params,
                PayControlSdk.getInstance().sessionTimer, user, new ResultListener() {

                    @Override
                    public void onTaskCreated(PayTask task) {
                        PayControlSdk.runOnMainThread(() -> result.onTaskCreated(task));

                    }

                    @Override
                    public void onResult(TaskResult requestResult) {
                        if (requestResult.getStatus() == TaskResult.Status.TaskCancelled) {
                            PayControlSdk.runOnMainThread(() -> result.onTaskCancelled());
                        } else if (requestResult.getStatus() == TaskResult.Status.RequestFail) {
                            if (requestResult.getData() instanceof ApiError) {
                                PayControlSdk.runOnMainThread(() -> result.error(null, (ApiError) requestResult.getData()));
                            } else if (requestResult.getData() instanceof PCError) {
                                PayControlSdk.runOnMainThread(() -> result.error((PCError) requestResult.getData(), null));
                            }

                        } else {
                            PayControlSdk.runOnMainThread(() -> result.success());
                        }
                    }
                });
    }

    /**
     * PCError(37) is what registerDevice reports when the push token matches the one already
     * stored for the user.
     */
    private static void failDevice(ActionCallback callback) {
        callback.error(new PCError(37));
    }

    private static void failConfirm(ContextSuccessCallback callback) {
        callback.error(null, new ApiError(7));
    }

    /**
     * ApiError(7) is what registerWithKeyGenerator reports for a key generator that is not a
     * RegularKeysProcessor.
     */
    private static void failUnsupported(ActionCallback callback) {
        callback.error(new ApiError(7));
    }

    /**
     * Local failure path for getTransactionData; it uses the same ApiError(3) as the other local
     * failures.
     */
    private static void failTransactionData(ListResultCallback callback) {
        callback.error(new ApiError(3));
    }

    /**
     * Fetches one transaction's details, signing the transaction id with the corrected time; as in
     * getTransactions, local failures become ApiError(3).
     */
    @Override
    public void getTransactionData(PCUser user, final String transactionId, final ListResultCallback callback) {
        final String TAG = "PCNetworkInteractorV1";

        Bundle params = new Bundle();
        params.putString("transaction_id", transactionId);
        CryptoHelper.HmacResult result = PCUsersManager.makeCodeRequest(user, transactionId, SyncTimeUtils.controller.getCorrectedTimeSeconds());
        if (result.error != null) {
            PcLogger.errorMessage(TAG, "Failed to calculate HMAC: " + result.error.getMessage());
            PayControlSdk.runOnMainThread(() -> failTransactionData(callback));
            return;
        }
        params.putString("auth_code", CodecUtils.toHex(result.data));
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_TRANSACTION_DATA), ApiService.HttpMethod.POST, params,
                PayControlSdk.getInstance().sessionTimer, user, new ResultListener() {
                    @Override
                    public void onTaskCreated(PayTask task) {
                        PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResult(TaskResult requestResult) {
                        if (requestResult.getStatus() == TaskResult.Status.TaskCancelled) {
                            PayControlSdk.runOnMainThread(() -> callback.onTaskCancelled());
                        } else if (requestResult.getStatus() == TaskResult.Status.RequestFail) {
                            if (requestResult.getData() instanceof ApiError) {
                                PayControlSdk.runOnMainThread(() -> callback.error((ApiError) requestResult.getData()));
                            } else if (requestResult.getData() instanceof PCError) {
                                PcLogger.errorMessage(TAG, "Network request was not performed: " +
                                        ((PCError) requestResult.getData()).getMessage());
                                PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(3)));
                            }
                        } else {
                            Transaction data = (Transaction) requestResult.getData();
                            // The requested id is written into the response object before
                            // delivery, so the caller gets back the id it asked for.
                            data.id = transactionId;
                            PayControlSdk.runOnMainThread(() -> callback.success((data)));
                        }
                    }
                });
    }

    @Override
    public int getMinApiVersion() {
        return 1;
    }

    @Override
    public int getApiVersion() {
        return 1;
    }

    @Override
    public void registerWithKeyGenerator(PCUser user, String fcmToken, DeviceType type, KeyOperationListener keyGenerator, ActionCallback callback) {
        if (!(keyGenerator instanceof RegularKeysProcessor)) {
            PayControlSdk.runOnMainThread(() -> failUnsupported(callback));
        } else {
            registerFingerprint(user, fcmToken, type, keyGenerator, callback);
        }
    }

    /**
     * Registers the device fingerprint first when the user has fingerprint enabled but pinEnabled
     * is still false, then continues with ensureKeyPair. In every other case it goes to
     * ensureKeyPair at once.
     */
    void registerFingerprint(final PCUser user, final String primaryName, final DeviceType type, final KeyOperationListener keyGenerator, final ActionCallback callback) {

        if (user.isFingerprintEnabled() && !user.pinEnabled) {
            Bundle params = new Bundle();
            params.putString("system_id", user.getPublicId());
            params.putString("user_id", user.getUserId());
            params.putString("fingerprint", PCUsersManager.getDeviceFingerprint());

            CryptoHelper.HmacResult result = PCUsersManager.makeFingerprintRequest(user, SyncTimeUtils.controller.getCorrectedTimeSeconds());
            if (result.error != null) {
                // An HMAC failure ends registration here with the HMAC error, before any key or
                // device step.
                PayControlSdk.runOnMainThread(() -> failFingerprint(callback, result));
                return;
            }
            params.putString("auth_code", CodecUtils.toHex(result.data));
            sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_REGISTER_FINGERPRINT), ApiService.HttpMethod.POST, params,
                    PayControlSdk.getInstance().sessionTimer, user, new ResultListener() {

                        @Override
                        public void onTaskCreated(PayTask task) {
                            PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
                        }

                        @Override
                        public void onResult(TaskResult result) {
                            if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                                PayControlSdk.runOnMainThread(() -> callback.onTaskCancelled());
                            } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                                SdkError error = (SdkError) result.getData();
                                if (error == null) {
                                    // A failure without an error still goes on with key registration
                                    PayControlSdk.runOnMainThread(() -> retry(user, primaryName, type, keyGenerator, callback));
                                } else {
                                    PayControlSdk.runOnMainThread(() -> deliverError(callback, error));
                                }

                            } else {
                                // Success sets the flag from UserFlags.withMask1 and pinEnabled
                                // and then persists the user. This makes the condition above false
                                // on later registrations, so the fingerprint is not sent again.
                                user.flags = UserFlags.withMask1(user.flags, true);
                                user.pinEnabled = true;
                                PCUsersManager.updateUser(user);
                                // Called straight from the listener, not through runOnMainThread;
                                // the next steps post their own callbacks.
                                ensureKeyPair(user, primaryName, type, keyGenerator, callback);
                            }
                        }
                    });
        } else {
            ensureKeyPair(user, primaryName, type, keyGenerator, callback);
        }
    }

    /**
     * Does not resend the fingerprint request; it only goes on to ensureKeyPair.
     */
    private void retry(PCUser user, String primaryName, DeviceType type,
                       KeyOperationListener keyGenerator, ActionCallback callback) {
        ensureKeyPair(user, primaryName, type, keyGenerator, callback);
    }

    private static void deliverError(ActionCallback callback, SdkError error) {
        callback.error(error);
    }


    private static void failFingerprint(ActionCallback callback, CryptoHelper.HmacResult result) {
        callback.error(result.error);
    }

    /**
     * Registers the push token as the device id and stores it on the user on success. A null or
     * empty token ends with success and no request.
     */
    void registerDevice(final PCUser user, final String primaryName, final DeviceType type, final ActionCallback callback) {
        if (primaryName == null || primaryName.isEmpty()) {
            PayControlSdk.runOnMainThread(callback::success);
            return;
        }
        // The stored deviceName is the bare token written on success below. Calling again with the
        // same token, compared ignoring case, therefore fails with PCError(37) instead of
        // registering again.
        if (user.deviceName != null && user.deviceName.equalsIgnoreCase(primaryName)) {
            PayControlSdk.runOnMainThread(() -> failDevice(callback));
            return;
        }
        // The device id joins the push token with the app package name
        final String deviceName = primaryName + "####" + PayControlSdk.getContext().getPackageName();

        Bundle params = new Bundle();
        params.putString("system_id", user.getPublicId());
        params.putString("user_id", user.getUserId());
        // A null type is sent as Firebase's label "Android" and is also stored as Firebase below,
        // so both places must keep the same default.
        final String deviceType = type == null ? DeviceType.Firebase.label : type.label;
        params.putString("device_type", deviceType);
        // Example: token "abc" in package "com.example.app" is sent as device_id
        // "abc####com.example.app".
        params.putString("device_id", deviceName);
        // The HMAC covers the type and the composed id rather than the bare token, so it must use
        // the same deviceName string that goes into device_id.
        CryptoHelper.HmacResult result = PCUsersManager.makeTemplateRequest(user, type, deviceName, SyncTimeUtils.controller.getCorrectedTimeSeconds());
        if (result.error != null) {
            PayControlSdk.runOnMainThread(() -> failRegistration(callback, result));
            return;
        }
        params.putString("auth_code", CodecUtils.toHex(result.data));
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_REGISTER_DEVICE), ApiService.HttpMethod.POST, params,
                PayControlSdk.getInstance().sessionTimer, user, new ResultListener() {


                    @Override
                    public void onTaskCreated(PayTask task) {
                        PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResult(TaskResult result) {
                        if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                            PayControlSdk.runOnMainThread(() -> callback.onTaskCancelled());
                        } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                            SdkError error = (SdkError) result.getData();
                            if (error == null) {
                                PayControlSdk.runOnMainThread(callback::success);
                            } else {
                                PayControlSdk.runOnMainThread(() -> deliverError(callback, error));
                            }
                        } else {
                            // The bare token is stored, not the composed id; the duplicate check
                            // above compares against this value.
                            user.deviceName = primaryName;
                            user.protectionLayer = type == null ? DeviceType.Firebase : type;
                            PCUsersManager.updateUser(user);
                            PayControlSdk.runOnMainThread(() -> callback.success());
                        }
                    }
                });
    }

    private static void failRegistration(ActionCallback callback, CryptoHelper.HmacResult result) {
        callback.error(result.error);
    }


    /**
     * Without a public key, generation runs on a new background thread, and its callback chain
     * ends in registerDevice. With a key already present, the device is registered at once.
     */
    @SuppressLint("DefaultLocale")
    void ensureKeyPair(final PCUser user, final String primaryName, final DeviceType type,
                       final KeyOperationListener keyGenerator, final ActionCallback callback) {
        if (user.publicKey == null) {
            new Thread(() -> generateKeyPair(keyGenerator, user, callback, primaryName, type)).start();
        } else {
            registerDevice(user, primaryName, type, callback);
        }
    }

    /**
     * Hands the user and a PublicKeyGenerationCallback carrying the registration context to the
     * key generator, which answers through that callback's onBytes or error.
     */
    private void generateKeyPair(final KeyOperationListener keyGenerator,
                                 final PCUser user, final ActionCallback callback,
                                 final String deviceName, final DeviceType type) {
        PcLogger.info("PCNetworkInteractorV1", "    Generating keypair");
        final KeyPairCallback pairCallback = new PublicKeyGenerationCallback(this, user, callback, deviceName, type);
        keyGenerator.onBytesReady(user, pairCallback);
    }
}
