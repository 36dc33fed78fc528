/*
 * Implements version 3 of the server API on top of PasswordNetworkInteractor. Each public method
 * builds a Bundle body and sends it through the inherited sendRequest, along with an ApiRequest
 * naming the endpoint, an HTTP method, the SDK session timer and the user. It then maps the
 * returned TaskResult onto the caller's callback: TaskCancelled goes to onTaskCancelled,
 * RequestFail goes to an error method based on the error's runtime type, and any other status is
 * treated as success, with the data cast to the expected type. Every callback call made in this
 * class is posted through PayControlSdk.runOnMainThread. Registration can generate a key pair
 * first, either inline or on a new thread, before the request goes out.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.ContextSuccessCallback;
import tech.brisavik.sdk.v5.utils.KeyOperationListener;
import tech.brisavik.sdk.v5.utils.KeyPairCallback;
import tech.brisavik.sdk.v5.utils.ListResultCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.ProgressCallback;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.SessionCallback;
import tech.brisavik.sdk.v5.utils.StringArrayListener;
import tech.brisavik.sdk.v5.utils.TaskErrorCallback;

/**
 * Package-private, so it can only be created from within tech.brisavik.sdk.core. It keeps no
 * fields of its own; it reads and writes the inherited progressListener.
 */
class NetworkInteractorV3 extends PasswordNetworkInteractor {

    /**
     * Holds no extra state; the server URL and Android context go straight to the base class.
     */
    NetworkInteractorV3(String serverUrl, Context context) {
        super(serverUrl, context);
    }

    /**
     * Registers the user's auto-signature public key with a PATCH request. A key pair is generated
     * only when autoPublicKey is null. If a key already exists, the request goes out with an empty
     * body. If the server accepts, the user is persisted through PCUsersManager.storeUser before
     * success is reported.
     */
    @Override
    public void requestKeys(final PCUser user, final ActionCallback callback) {
        final Bundle extra = new Bundle();
        // Records whether this call created the key pair, so the failure branch clears only a key
        // it made itself and never a key that existed before.
        final boolean generatedKeyPair = user.autoPublicKey == null;
        if (generatedKeyPair) {
            PcLogger.info("PCNetworkInteractorV3", "    Generating keypair");
            // generateKeyPair signals success by returning null; any non-null PCError is the
            // failure result.
            final PCError result = user.generateKeyPair(PCUser.KeyPairType.AUTO_SIGNATURE);
            PcLogger.info("PCNetworkInteractorV3", "    Done with result " + result);
            if (result == null) {
                // The freshly generated public key is sent hex-encoded through CodecUtils.toHex.
                extra.putString("autosign_public_key", CodecUtils.toHex(user.autoPublicKey));
            } else {
                // Reports the generation error on the main thread and returns, so no registration
                // request is sent without a key.
                PayControlSdk.runOnMainThread(() -> failWithError(callback, result));
                return;
            }
        }
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY), ApiService.HttpMethod.PATCH, extra, PayControlSdk.getInstance().sessionTimer, user, new PcNetworkClient.ResultListener() {
            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                    // Registration failed, so the freshly generated key pair is dropped
                    if (generatedKeyPair) {
                        user.clearKeyPair(PCUser.KeyPairType.AUTO_SIGNATURE);
                    }
                    // Here the failure data is cast to SdkError directly, with no type check,
                    // unlike the other methods in this class.
                    PayControlSdk.runOnMainThread(() -> callback.error((SdkError) result.getData()));
                } else {
                    // The user is stored only after the server accepts the request, so this method
                    // never persists a key the server rejected.
                    PCUsersManager.storeUser(user, null, null);
                    PayControlSdk.runOnMainThread(callback::success);
                }
            }

            @Override
            public void onTaskCreated(PayTask task) {
                // Hands the caller the PayTask created for this request; every listener in this
                // class forwards it the same way.
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Fetches the user's transaction list by sending a POST with an empty body; on success the
     * data is cast to String[]. An ApiError is passed on unchanged. An SdkError means the request
     * was never performed: it is logged and replaced with new ApiError(3), so the listener only
     * ever receives ApiError values.
     */
    @Override
    public void getTransactions(final PCUser user, final StringArrayListener callback) {
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_TRANSACTIONS_V3), ApiService.HttpMethod.POST, new Bundle(), PayControlSdk.getInstance().sessionTimer, user, new PcNetworkClient.ResultListener() {
            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                    if (result.getData() instanceof ApiError)
                        PayControlSdk.runOnMainThread(() -> callback.error((ApiError) result.getData()));
                    else if (result.getData() instanceof SdkError) {
                        PcLogger.errorMessage("PCNetworkInteractorV3", "Network request was not performed: " + ((SdkError) result.getData()).getMessage());
                        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(3)));
                    }
                } else {
                    PayControlSdk.runOnMainThread(() -> callback.success((String[]) result.getData()));
                }
            }

            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Registers the device. The body can carry a device fingerprint, a push_address section and a
     * public_key. storePublicKey is false when keyManager is a RegularKeysProcessor; in that case
     * generated key bytes are sent to the server but are not written to user.publicKey.
     */
    @Override
    public void registerWithKeyGenerator(final PCUser user, final String pushAddress, final DeviceType deviceType, final KeyOperationListener keyManager, final ActionCallback callback) {
        final Bundle body = new Bundle();
        final boolean storePublicKey = !(keyManager instanceof RegularKeysProcessor);
        boolean withFingerprint = false;
        // The fingerprint is attached only when fingerprint is enabled and PIN is not. For
        // example, with fingerprint on and pinEnabled true, no device_fingerprint is sent and
        // withFingerprint stays false.
        if (user.isFingerprintEnabled() && !user.pinEnabled) {
            withFingerprint = true;
            body.putString("device_fingerprint", PCUsersManager.getDeviceFingerprint());
        }

        boolean shouldSubscribe = false;
        // A push subscription is added only for a non-empty pushAddress that differs from
        // user.secondaryName, ignoring case. For example, if secondaryName is "AbC" and
        // pushAddress is "abc", no push_address section is built and shouldSubscribe stays false.
        if (pushAddress != null && !pushAddress.isEmpty() && (user.secondaryName == null || !user.secondaryName.equalsIgnoreCase(pushAddress))) {
            shouldSubscribe = true;
            final Bundle pushInfo = new Bundle();
            // A null deviceType falls back to the label of DeviceType.Firebase.
            pushInfo.putString("device_type", deviceType == null ? DeviceType.Firebase.label : deviceType.label);
            pushInfo.putString("device_push_id", pushAddress);
            // app_id is the host application's package name, read from the SDK's stored context.
            pushInfo.putString("app_id", PayControlSdk.getContext().getPackageName());
            body.putBundle("push_address", pushInfo);
        }

        // Key generation runs on a new thread, so requestRegistration is then called from that
        // thread (or from wherever the key manager delivers its callback). When a key already
        // exists, registration runs on the calling thread with no public_key in the body.
        if (user.publicKey == null) {
            // These flags are copied into final locals because the lambda below can capture only
            // effectively final variables, and both flags are reassigned above.
            final boolean finalWithFingerprint = withFingerprint;
            final boolean finalShouldSubscribe = shouldSubscribe;
            new Thread(() -> generateKeyPairAndRegister(keyManager, user, body, storePublicKey, finalWithFingerprint, finalShouldSubscribe, callback)).start();
        } else {
            PcLogger.info("PCNetworkInteractorV3", "Public key has already been generated for this user");
            // Passes false as the fifth argument, while the generation path passes true; this flag
            // is what separates the two routes into requestRegistration.
            requestRegistration(user, body, withFingerprint, shouldSubscribe, false, storePublicKey, callback);
        }
    }

    /**
     * Runs on the worker thread started by registerWithKeyGenerator. It asks keyManager for the
     * public key bytes, adds them to the shared body as hex and then continues the registration.
     * The body Bundle is mutated in place, so the caller must not reuse it while this runs.
     */
    private void generateKeyPairAndRegister(final KeyOperationListener keyManager, final PCUser user, final Bundle body, final boolean storePublicKey, final boolean withFingerprint, final boolean shouldSubscribe, final ActionCallback callback) {
        PcLogger.info("PCNetworkInteractorV3", "Generating keypair");
        keyManager.onBytesReady(user, new KeyPairCallback() {
            @Override
            public void onBytes(final byte[] value) {
                final String key = CodecUtils.toHex(value);
                body.putString("public_key", key);
                // With a RegularKeysProcessor, storePublicKey is false, so user.publicKey stays
                // null even though public_key has been sent.
                if (storePublicKey) {
                    user.publicKey = value;
                }
                requestRegistration(user, body, withFingerprint, shouldSubscribe, true, storePublicKey, callback);
            }

            @Override
            public void error(final SdkError sdkError) {
                // A key generation failure ends the flow without any network request; the error
                // reaches the caller on the main thread.
                PcLogger.errorMessage("PCNetworkInteractorV3", "Key pair generation is done with result " + sdkError.getMessage());
                PayControlSdk.runOnMainThread(() -> callback.error(sdkError));
            }
        });
    }

    /**
     * Downloads the binary content of a transaction with a POST whose path carries
     * transaction.getId(). The inherited progressListener field holds the callback while the
     * request runs and is set back to null on failure or success. On success the downloaded file
     * is stored in transaction.binaryFile, and the same Transaction object is returned.
     */
    @Override
    public void sendTransactionData(PCUser user, Transaction transaction, ProgressCallback callback) {
        final Bundle body = new Bundle();
        // progressListener is a field shared by the whole interactor, so a second download started
        // before this one finishes replaces the listener.
        progressListener = callback;
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_BINARY_DATA_V3, transaction.getId()), ApiService.HttpMethod.POST, body, PayControlSdk.getInstance().sessionTimer, user, new PcNetworkClient.ResultListener() {
            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                    progressListener = null;
                    // The error callback takes two arguments, and exactly one of them is non-null:
                    // ApiError goes in the second slot and PCError in the first.
                    if (result.getData() instanceof ApiError)
                        PayControlSdk.runOnMainThread(() -> callback.error(null, (ApiError) result.getData()));
                    else if (result.getData() instanceof PCError)
                        PayControlSdk.runOnMainThread(() -> callback.error((PCError) result.getData(), null));
                } else {
                    transaction.binaryFile = result.getFile();
                    progressListener = null;
                    PayControlSdk.runOnMainThread(() -> callback.success(transaction));
                }
            }

            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Fetches the details of a single transaction by ID. Before delivery, the returned Transaction
     * gets its id from the argument and its dataType from Utilities.resolveContentTypeByText,
     * which is applied to encodedData and payload. Errors are mapped exactly as in
     * getTransactions, with an SdkError turned into ApiError(3).
     */
    @Override
    public void getTransactionData(final PCUser user, final String transactionId, final ListResultCallback callback) {
        final Bundle body = new Bundle();
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_TRANSACTION_DATA_V3, transactionId), ApiService.HttpMethod.POST, body, PayControlSdk.getInstance().sessionTimer, user, new PcNetworkClient.ResultListener() {
            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                    if (result.getData() instanceof ApiError)
                        PayControlSdk.runOnMainThread(() -> callback.error((ApiError) result.getData()));
                    else if (result.getData() instanceof SdkError) {
                        PcLogger.errorMessage("PCNetworkInteractorV3", "Network request was not performed: " + ((SdkError) result.getData()).getMessage());
                        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(3)));
                    }
                } else {
                    final Transaction tr = (Transaction) result.getData();
                    // The id comes from the request argument rather than from the response data.
                    tr.id = transactionId;
                    tr.dataType = Utilities.resolveContentTypeByText(tr.encodedData, tr.payload);
                    PayControlSdk.runOnMainThread(() -> callback.success(tr));
                }
            }

            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Reports an event of eventPayload.type to the server. Extra fields depend on the type.
     * KeyDeleted adds the user's push address, but only when both secondaryName and
     * protectionLayer are set. HighRiskAppsDetected with non-null data adds a device section
     * listing the apps. Every other type sends only event_type.
     */
    @Override
    public void rejectAuthentication(PCUser requester, final EventPayload eventPayload, final ContextSuccessCallback callback) {
        final Bundle body = new Bundle();
        body.putString("event_type", eventPayload.type.getValue());
        if (eventPayload.type == EventPayload.EventType.KeyDeleted) {
            if (requester.secondaryName != null && requester.protectionLayer != null) {
                final Bundle pushAddress = new Bundle();
                pushAddress.putString("device_push_id", requester.secondaryName);
                pushAddress.putString("device_type", requester.protectionLayer.label);
                body.putBundle("push_address", pushAddress);
            }
        } else if (eventPayload.type == EventPayload.EventType.HighRiskAppsDetected && eventPayload.data != null) {
            try {
                final ArrayList<String> appList = new ArrayList<>();
                // Each map entry becomes one JSON string, so an entry with key "p" and value "a"
                // gives {"packageName":"p","appName":"a"}. Two entries give a highRiskApps list of
                // two strings, in keySet iteration order.
                for (final String packageName : eventPayload.data.keySet()) {
                    final String appName = eventPayload.data.get(packageName);
                    final JSONObject json = new JSONObject();
                    json.put("packageName", packageName);
                    json.put("appName", appName);
                    appList.add(json.toString());
                }
                Bundle deviceBundle = new Bundle();
                deviceBundle.putStringArrayList("highRiskApps", appList);
                body.putBundle("device", deviceBundle);
            } catch (Exception e) {
                PcLogger.error("PCNetworkInteractorV3", "Caught unexpected exception", e);
            }
        }
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_EVENT_V3), ApiService.HttpMethod.POST, body, PayControlSdk.getInstance().sessionTimer, requester, new PcNetworkClient.ResultListener() {
            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                    if (result.getData() instanceof ApiError)
                        PayControlSdk.runOnMainThread(() -> callback.error(null, (ApiError) result.getData()));
                    else if (result.getData() instanceof PCError)
                        PayControlSdk.runOnMainThread(() -> callback.error((PCError) result.getData(), null));
                } else {
                    PayControlSdk.runOnMainThread(callback::success);
                }
            }

            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Confirms a transaction with the code and signature taken from the ByteCallback. The scoring
     * section is added only for a non-empty sessionForScoring and is nested as scoring_settings,
     * then gib_sb, then session_id. Success carries no data.
     */
    @Override
    public void confirmTransaction(final PCUser user, final String transactionId, final ByteCallback confirmation, final String sessionForScoring, final ContextSuccessCallback callback) {
        final Bundle body = new Bundle();
        body.putString("confirm_code", confirmation.getConfirmCode());
        body.putString("signature", confirmation.getSignature());
        // Both null and "" skip the scoring section, so the body then holds only confirm_code and
        // signature.
        if (sessionForScoring != null && !sessionForScoring.isEmpty()) {
            final Bundle tempBundle = new Bundle();
            final Bundle scoringBundle = new Bundle();
            scoringBundle.putString("session_id", sessionForScoring);
            tempBundle.putBundle("gib_sb", scoringBundle);
            body.putBundle("scoring_settings", tempBundle);
        }
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_CONFIRM_TRANSACTION_V3, transactionId), ApiService.HttpMethod.POST, body, PayControlSdk.getInstance().sessionTimer, user, new PcNetworkClient.ResultListener() {
            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                    if (result.getData() instanceof ApiError)
                        PayControlSdk.runOnMainThread(() -> callback.error(null, (ApiError) result.getData()));
                    else if (result.getData() instanceof PCError)
                        PayControlSdk.runOnMainThread(() -> callback.error((PCError) result.getData(), null));
                } else {
                    PayControlSdk.runOnMainThread(callback::success);
                }
            }

            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Declines a transaction, sending the reason and code from DeclineInfo. Errors and success
     * follow the same two-slot pattern as confirmTransaction.
     */
    @Override
    public void declineTransaction(PCUser user, final String transactionId, final DeclineInfo declineInfo, final ContextSuccessCallback callback) {
        final Bundle body = new Bundle();
        body.putString("decline_reason", declineInfo.getReason());
        body.putString("decline_code", declineInfo.getCode());
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_DECLINE_TRANSACTION_V3, transactionId), ApiService.HttpMethod.POST, body, PayControlSdk.getInstance().sessionTimer, user, new PcNetworkClient.ResultListener() {
            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                    if (result.getData() instanceof ApiError)
                        PayControlSdk.runOnMainThread(() -> callback.error(null, (ApiError) result.getData()));
                    else if (result.getData() instanceof PCError)
                        PayControlSdk.runOnMainThread(() -> callback.error((PCError) result.getData(), null));
                } else {
                    PayControlSdk.runOnMainThread(callback::success);
                }
            }

            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Posts the login session ID and user ID to the login's URL and expects a transaction ID
     * string in return. A null or empty ID is reported as PCError(29) even though the request
     * itself succeeded. Any exception thrown while the request is being built or sent, for example
     * by getSession(), is caught and reported as PCError(7) through failLoginId.
     */
    @Override
    public void loadSettings(final Login login, final Login.DataCallback callback) {
        try {
            final Bundle body = new Bundle();
            body.putString("sessionId", login.getSessionId());
            body.putString("userId", login.getSession().getUserId());
            // The user argument is null, so this request is not tied to any PCUser.
            sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_LOQ_GET_TRANSACTION_ID_V3, login.getLoqUrl()), ApiService.HttpMethod.POST, body, PayControlSdk.getInstance().sessionTimer, null, new PcNetworkClient.ResultListener() {
                @Override
                public void onResult(TaskResult result) {
                    if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                        PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                    } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                        if (result.getData() instanceof ApiError)
                            PayControlSdk.runOnMainThread(() -> callback.error(null, (ApiError) result.getData()));
                        else if (result.getData() instanceof PCError)
                            PayControlSdk.runOnMainThread(() -> callback.error((PCError) result.getData(), null));
                    } else {
                        final String transactionId = (String) result.getData();
                        if (transactionId == null || transactionId.isEmpty()) {
                            PayControlSdk.runOnMainThread(() -> callback.error(new PCError(29), null));
                        } else {
                            PayControlSdk.runOnMainThread(() -> callback.onData(transactionId));
                        }
                    }
                }

                @Override
                public void onTaskCreated(PayTask task) {
                    PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
                }
            });

        } catch (Exception e) {
            PcLogger.error("PCNetworkInteractorV3", "Cannot get ID of login transaction", e);
            // The catch covers only building and sending the request; failures that arrive later
            // come through onResult.
            PayControlSdk.runOnMainThread(() -> failLoginId(callback));
        }
    }

    /**
     * Requests the scoring settings for the user with an empty POST body; the success data is cast
     * to ScoringSettings.
     */
    @Override
    public void submitRequest(final PCUser user, final SessionCallback callback) {
        final Bundle body = new Bundle();
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_SCORING_SETTINGS), ApiService.HttpMethod.POST, body, PayControlSdk.getInstance().sessionTimer, user, new PcNetworkClient.ResultListener() {
            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                    if (result.getData() instanceof ApiError)
                        PayControlSdk.runOnMainThread(() -> callback.error(null, (ApiError) result.getData()));
                    else if (result.getData() instanceof PCError)
                        PayControlSdk.runOnMainThread(() -> callback.error((PCError) result.getData(), null));
                } else {
                    PayControlSdk.runOnMainThread(() -> callback.success((ScoringSettings) result.getData()));
                }
            }

            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * The minimum and current API versions are both 3, so this interactor accepts only version 3.
     */
    @Override
    public int getMinApiVersion() {
        return 3;
    }

    @Override
    public int getApiVersion() {
        return 3;
    }

    /**
     * Uses the same endpoint as confirmTransaction and the same confirm_code, signature and
     * scoring fields. It also adds an extended_check section holding the handler's template type
     * and the code formatted for user.type. The result is mapped exactly as in confirmTransaction.
     */
    @Override
    public void makePayment(PCUser user, final String transactionId, final ByteCallback confirmation, final AuthHandler handler, final String sessionForScoring, final ContextSuccessCallback callback) {
        final Bundle body = new Bundle();
        body.putString("confirm_code", confirmation.getConfirmCode());
        body.putString("signature", confirmation.getSignature());
        final Bundle extCheck = new Bundle();
        extCheck.putString("template_type", handler.getType().getValue());
        extCheck.putString("authorize_data", handler.formatCode(user.type));
        body.putBundle("extended_check", extCheck);
        if (sessionForScoring != null && !sessionForScoring.isEmpty()) {
            final Bundle tempBundle = new Bundle();
            final Bundle scoringBundle = new Bundle();
            scoringBundle.putString("session_id", sessionForScoring);
            tempBundle.putBundle("gib_sb", scoringBundle);
            body.putBundle("scoring_settings", tempBundle);
        }
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_CONFIRM_TRANSACTION_V3, transactionId), ApiService.HttpMethod.POST, body, PayControlSdk.getInstance().sessionTimer, user, new PcNetworkClient.ResultListener() {
            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                    if (result.getData() instanceof ApiError)
                        PayControlSdk.runOnMainThread(() -> callback.error(null, (ApiError) result.getData()));
                    else if (result.getData() instanceof PCError)
                        PayControlSdk.runOnMainThread(() -> callback.error((PCError) result.getData(), null));
                } else {
                    PayControlSdk.runOnMainThread(callback::success);
                }
            }

            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Sends a template type and value to the remote templates endpoint. If
     * handler.formatCode(user.type) returns null, the call fails early through failTemplate and
     * sends no request. formatCode is called twice, once for the check and once for the value, so
     * both calls must give the same result.
     */
    @Override
    public void sendOperation(PCUser user, AuthHandler handler, TaskErrorCallback callback) {
        final Bundle body = new Bundle();
        if (handler.formatCode(user.type) == null) {
            PayControlSdk.runOnMainThread(() -> failTemplate(callback));
            return;
        }
        body.putString("template_type", handler.getType().getValue());
        body.putString("template_value", handler.formatCode(user.type));
        sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_REMOTE_TEMPLATES_V3), ApiService.HttpMethod.POST, body, PayControlSdk.getInstance().sessionTimer, user, new PcNetworkClient.ResultListener() {
            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if (result.getStatus() == TaskResult.Status.RequestFail) {
                    // As in getTransactions, an ApiError is passed on and an SdkError is logged
                    // and turned into ApiError(3).
                    if (result.getData() instanceof ApiError)
                        PayControlSdk.runOnMainThread(() -> callback.error((ApiError) result.getData()));
                    else if (result.getData() instanceof SdkError) {
                        PcLogger.errorMessage("PCNetworkInteractorV3", "Network request was not performed: " + ((SdkError) result.getData()).getMessage());
                        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(3)));
                    }
                } else {
                    PayControlSdk.runOnMainThread(callback::success);
                }
            }

            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Reports the fixed PCError(7) with no ApiError; the caller posts this to the main thread.
     */
    private static void failLoginId(Login.DataCallback callback) {
        callback.error(new PCError(7), null);
    }

    /**
     * Reports a fixed ApiError(3), the same code used when a request was not performed; it runs on
     * the main thread through sendOperation.
     */
    private static void failTemplate(TaskErrorCallback callback) {
        callback.error(new ApiError(3));
    }

    /**
     * Passes the key generation error on unchanged; requestKeys calls it on the main thread.
     */
    private static void failWithError(ActionCallback callback, PCError error) {
        callback.error(error);
    }
}
