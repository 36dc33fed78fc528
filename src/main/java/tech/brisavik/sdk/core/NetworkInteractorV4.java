/*
 * Implements version 4 of the server API on top of NetworkInteractorV3, one method per remote
 * call. Each method fills a Bundle with request parameters, builds an ApiRequest for a V4 method
 * and passes both to sendRequest as a POST, together with the SDK's session timer and the user. An
 * anonymous ResultListener then relays task creation, cancellation, failure or success to the
 * caller's callback, always through PayControlSdk.runOnMainThread. Failure data is routed by its
 * runtime type (ApiError, PCError or SdkError) into the callback's matching error form.
 * submitOperations also serializes confirmations and declinations to JSON strings, then parses a
 * per-transaction result array that changes the operation and the holder lists in place.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.ModelCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.ResultCallback;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.StringArrayCallback;
import tech.brisavik.sdk.v5.utils.TypedCallback;
import tech.brisavik.sdk.v5.utils.UserErrorCallback;

class NetworkInteractorV4 extends NetworkInteractorV3 {

    NetworkInteractorV4(String baseUrl, Context context) {
        super(baseUrl, context);
    }

    /**
     * Reports 4 as the protocol version of this interactor; getMinApiVersion below returns 3, so
     * the two values differ by one.
     */
    @Override
    public int getApiVersion() {
        return 4;
    }

    @Override
    public int getMinApiVersion() {
        return 3;
    }

    /**
     * Sends the public key and its signature to the V4 key-renew register method. The listener
     * maps the outcome to one of three callbacks: onTaskCancelled, error with the failure data
     * cast to SdkError, or a payload-free success for any other status.
     */
    @Override
    public void requestTransaction(PCUser user, final String publicK, final String signKey, final ActionCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("public_key", publicK);
        bundle.putString("public_key_signature", signKey);
        ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_RENEW_REGISTER_V4);
        sendRequest(request, ApiService.HttpMethod.POST, bundle, PayControlSdk.getInstance().sessionTimer, user, new NetworkInteractor.ResultListener() {
            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if(result.getStatus() == TaskResult.Status.RequestFail) {
                    // The cast assumes every RequestFail payload here is an SdkError; the type is
                    // not checked as it is in the methods below.
                    PayControlSdk.runOnMainThread(() -> callback.error((SdkError) result.getData()));
                } else {
                    PayControlSdk.runOnMainThread(callback::success);
                }
            }
        });
    }

    /**
     * Requests a V4 key-renew challenge. On success the result data is cast to ChallengeInfo and
     * delivered through onChallenge rather than a generic success.
     */
    @Override
    public void updateKeys(PCUser user, final InteractionManager.EventCallback callback) {
        // no parameters for this request
        Bundle bundle = new Bundle();
        ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_RENEW_CHALLENGE_V4);
        sendRequest(request, ApiService.HttpMethod.POST, bundle, PayControlSdk.getInstance().sessionTimer, user, new NetworkInteractor.ResultListener() {
            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if(result.getStatus() == TaskResult.Status.RequestFail) {
                    // The two-argument error takes a PCError and an ApiError; whichever type the
                    // failure data has fills its slot and the other is null.
                    if(result.getData() instanceof ApiError) {
                        PayControlSdk.runOnMainThread(() -> callback.error(null, (ApiError) result.getData()));
                    } else if(result.getData() instanceof PCError) {
                        PayControlSdk.runOnMainThread(() -> callback.error((PCError) result.getData(), null));
                    }
                } else {
                    PayControlSdk.runOnMainThread(() -> callback.onChallenge((ChallengeInfo) result.getData()));
                }
            }
        });
    }

    /**
     * Posts salt, hmac and signature to the V4 key-renew response method. A successful result is
     * expected to carry a PCUser, which is handed to callback.success.
     */
    @Override
    public void confirmPayment(PCUser user, final String salt, final String hmac, final String signature, final InteractionManager.SuccessCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("salt", salt);
        bundle.putString("hmac", hmac);
        bundle.putString("signature", signature);
        ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_RENEW_RESPONSE_V4);
        sendRequest(request, ApiService.HttpMethod.POST, bundle, PayControlSdk.getInstance().sessionTimer, user, new NetworkInteractor.ResultListener() {
            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if(result.getStatus() == TaskResult.Status.RequestFail) {
                    if(result.getData() instanceof ApiError) {
                        PayControlSdk.runOnMainThread(() -> callback.error(null, (ApiError) result.getData()));
                    } else if(result.getData() instanceof PCError) {
                        PayControlSdk.runOnMainThread(() -> callback.error((PCError) result.getData(), null));
                    }
                } else {
                    PayControlSdk.runOnMainThread(() -> callback.success((PCUser) result.getData()));
                }
            }
        });
    }

    /**
     * Builds one JSON string per confirmation and per declination, posts them for the operation's
     * id, then uses the per-transaction reply to prune the operation and tag failed holders. The
     * callback gets the same operation and lists it was given, now modified.
     */
    @Override
    public void submitOperations(PCUser user, final Operation operation, final List<CallbackHolder> confirmations,
                                 final List<DeclinationResult> declinations, AuthHandler authHandler, final ResultCallback callback) {

        Bundle bundle = new Bundle();
        try {
            // An empty list adds no "confirm" key at all, rather than an empty array.
            if(confirmations.size() > 0) {
                ArrayList<String> toConfirm = new ArrayList<>();
                JSONObject object;
                for (CallbackHolder holder : confirmations) {
                    object = new JSONObject();
                    object.put("transaction_id", holder.payload.id);
                    // With Android's org.json, putting a null value removes the key, so a holder
                    // without a callback yields an object without "signature" or "confirm_code".
                    object.put("signature", holder.callback == null ? null : holder.callback.signature);
                    object.put("confirm_code", holder.callback == null ? null : holder.callback.confirmCode);

                    // The same auth data is formatted again for every confirmation and attached as
                    // "extended_check"; with no handler, no entry gets this field.
                    if (authHandler != null) {
                        JSONObject extendedCheckObj = new JSONObject();
                        extendedCheckObj.put("template_type", authHandler.getType().getValue());
                        extendedCheckObj.put("authorize_data", authHandler.formatCode(user.type));
                        object.put("extended_check", extendedCheckObj);
                    }

                    // The bundle carries a list of JSON text strings, not nested JSON, so each
                    // object is serialized here.
                    toConfirm.add(object.toString());
                }
                bundle.putStringArrayList("confirm", toConfirm);
            }

            if(declinations.size() > 0) {
                ArrayList<String> toDecline = new ArrayList<>();
                JSONObject object;
                for (DeclinationResult holder : declinations) {
                    object = new JSONObject();
                    object.put("transaction_id", holder.payload.id);
                    // As with confirmations, a null key omits both "decline_reason" and
                    // "decline_code" from the object.
                    object.put("decline_reason", holder.key == null ? null : holder.key.reason);
                    object.put("decline_code", holder.key == null ? null : holder.key.code);

                    toDecline.add(object.toString());
                }
                bundle.putStringArrayList("decline", toDecline);
            }
        } catch (Exception e) {
            // A failure while building parameters is only logged and the request is still sent.
            // For example, if the declination loop throws, "confirm" is already in the bundle and
            // "decline" is absent; if the confirmation loop throws, neither key is present.
            PcLogger.error("PCNetworkInteractorV4", "Caught exception while preparing params", e);
        }

        // The operation id is passed to ApiRequest alongside the method, so the request targets
        // this specific operation.
        ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_PROCESS_OPERATION_V4, operation.id);
        sendRequest(request, ApiService.HttpMethod.POST, bundle, PayControlSdk.getInstance().sessionTimer, user, new NetworkInteractor.ResultListener() {
            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if(result.getStatus() == TaskResult.Status.RequestFail) {
                    PayControlSdk.runOnMainThread(() -> callback.error((SdkError) result.getData()));
                } else {
                    try {
                        // Success data must be a JSONArray of objects such as {"transaction_id":
                        // ..., "result": {"error_code": ..., "error_message": ...}}. A different
                        // type makes the cast throw, which the catch below turns into an error
                        // callback.
                        JSONArray array = (JSONArray)result.getData();
                        HashMap<String, ApiError> errors = new HashMap<>();
                        ArrayList<String> successful = new ArrayList<>();

                        JSONObject object, transactionResult;
                        String transactionId;
                        int code;
                        String message;

                        for(int i=0; i < array.length(); i++) {
                            object = array.getJSONObject(i);
                            // A missing or null field throws before any transaction is removed or
                            // any holder is tagged, so a malformed reply leaves the operation and
                            // lists untouched.
                            if(!object.has("transaction_id") || object.isNull("transaction_id") ||
                                    !object.has("result") || object.isNull("result")) {
                                throw new RuntimeException("Cannot find transaction id or results for transaction");
                            }
                            transactionId = object.getString("transaction_id");
                            transactionResult = object.getJSONObject("result");

                            if(!transactionResult.has("error_code") || transactionResult.isNull("error_code") ||
                                    !transactionResult.has("error_message") || transactionResult.isNull("error_message")) {
                                throw new RuntimeException("Cannot define result for transaction with id " + transactionId);
                            }

                            code = transactionResult.getInt("error_code");
                            message = transactionResult.getString("error_message");

                            // Error code 0 marks success. Any other code becomes an ApiError built
                            // with 200, the code and the message. If an id repeats in the reply,
                            // the later entry overwrites the earlier one in the map.
                            if(code == 0) {
                                successful.add(transactionId);
                            } else {
                                errors.put(transactionId, new ApiError(200, code, message));
                            }

                        }
                        // remove successfully processed transactions
                        List<Transaction> transactions = operation.transactions;
                        // Succeeded transactions are dropped from operation.transactions and their
                        // binary files deleted. Iterator.remove is used so the list can be changed
                        // during the loop without a ConcurrentModificationException.
                        if(successful.size() > 0) {
                            Iterator<Transaction> iterator = transactions.iterator();
                            Transaction transaction;
                            while(iterator.hasNext()) {
                                transaction = iterator.next();
                                if(successful.contains(transaction.id)) {
                                    transaction.deleteBinaryFile();
                                    iterator.remove();
                                }
                            }
                        }
                        // Each failed id is written as dataBlock onto every confirmation or
                        // declination with that payload id. Holders that did not fail keep their
                        // previous dataBlock. Example: a reply with A code 0 and B code 5 "x"
                        // removes A from the operation and sets B's holder dataBlock to
                        // ApiError(200, 5, "x").
                        for(String key: errors.keySet()) {
                            for(CallbackHolder holder: confirmations) {
                                if(holder.payload.id.equals(key)) {
                                    holder.dataBlock = errors.get(key);
                                }
                            }
                            for(DeclinationResult declination: declinations) {
                                if(declination.payload.id.equals(key)) {
                                    declination.dataBlock = errors.get(key);
                                }
                            }
                        }
                        PayControlSdk.runOnMainThread(() -> callback.result(operation, confirmations, declinations));

                    } catch (Exception e) {
                        PcLogger.error("PCNetworkInteractorV4", "Caught exception while parsing result", e);
                        // Any parse failure is reported as ApiError(9), even when some
                        // transactions in the reply had already succeeded.
                        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(9)));
                    }
                }
            }
        });
    }

    /**
     * Reports PCError(18) with a null ApiError; sendPayment uses it when the auth data cannot be
     * formatted.
     */
    private static void reportError(UserErrorCallback callback) {
        callback.error(new PCError(18), null);
    }

    /**
     * Formats the auth data for the user's type and sends it with the template type. The request
     * is built with the user's public id and user id, and success returns a PCUser.
     */
    @Override
    public void sendPayment(PCUser user, AuthHandler auth, UserErrorCallback callback) {
        Bundle bundle = new Bundle();

        String authorizeData;
        PcLogger.errorMessage("PCNetworkInteractorV4", "USER type: " + user.type);

        authorizeData = auth.formatCode(user.type);
        // A null result from formatCode ends the call before any network request is made, so only
        // error fires and onTaskCreated never does.
        if (authorizeData == null) {
            PayControlSdk.runOnMainThread(() -> reportError(callback));
            return;
        }
        bundle.putString("template_type", auth.getType().getValue());
        bundle.putString("authorize_data", authorizeData);

        ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_UPDATE_V4, user.getPublicId(), user.getUserId());
        sendRequest(request, ApiService.HttpMethod.POST, bundle, PayControlSdk.getInstance().sessionTimer, user, new NetworkInteractor.ResultListener() {
            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if(result.getStatus() == TaskResult.Status.RequestFail) {
                    if(result.getData() instanceof ApiError) {
                        PayControlSdk.runOnMainThread(() -> callback.error(null, (ApiError) result.getData()));
                    } else if(result.getData() instanceof PCError) {
                        PayControlSdk.runOnMainThread(() -> callback.error((PCError) result.getData(), null));
                    }
                } else {
                    PayControlSdk.runOnMainThread(() -> callback.success((PCUser)result.getData()));
                }
            }
        });
    }

    /**
     * Sends the V4 get-operations request with no parameters and expects a String array on
     * success.
     */
    @SuppressWarnings("CodeBlock2Expr")
    @Override
    public void checkLicense(PCUser user, StringArrayCallback callback) {
        Bundle bundle = new Bundle();

        ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_OPERATIONS_V4);
        sendRequest(request, ApiService.HttpMethod.POST, bundle, PayControlSdk.getInstance().sessionTimer, user, new NetworkInteractor.ResultListener() {
            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if(result.getStatus() == TaskResult.Status.RequestFail) {
                    // An ApiError is passed through unchanged. Any other SdkError is logged and
                    // replaced by ApiError(3), so error only ever receives an ApiError.
                    if(result.getData() instanceof ApiError) {
                        PayControlSdk.runOnMainThread(() -> callback.error((ApiError) result.getData()));
                    } else if(result.getData() instanceof SdkError) {
                        PcLogger.errorMessage("PCNetworkInteractorV4", "Network request was not performed: " + ((SdkError)result.getData()).getMessage());
                        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(3)));
                    }
                } else {
                    PayControlSdk.runOnMainThread(() -> callback.success((String[])result.getData()));
                }
            }
        });
    }

    /**
     * Sends the V4 certificate-status request with no parameters and casts a successful result to
     * CertificateInfo. Failures follow the same ApiError-or-ApiError(3) mapping as checkLicense.
     */
    @SuppressWarnings("CodeBlock2Expr")
    @Override
    public void requestToken(PCUser user, ModelCallback callback) {
        Bundle bundle = new Bundle();

        ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_PKI_GET_CERTIFICATE_STATUS_V4);
        sendRequest(request, ApiService.HttpMethod.POST, bundle, PayControlSdk.getInstance().sessionTimer, user, new NetworkInteractor.ResultListener() {
            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if(result.getStatus() == TaskResult.Status.RequestFail) {
                    if(result.getData() instanceof ApiError) {
                        PayControlSdk.runOnMainThread(() -> callback.error((ApiError) result.getData()));
                    } else if(result.getData() instanceof SdkError) {
                        PcLogger.errorMessage("PCNetworkInteractorV4", "Network request was not performed: " + ((SdkError)result.getData()).getMessage());
                        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(3)));
                    }
                } else {
                    PayControlSdk.runOnMainThread(() -> callback.success((CertificateInfo)result.getData()));
                }
            }
        });
    }

    /**
     * Fetches one operation's data by id. Before the success callback, it stamps the operation and
     * each of its transactions with the caller's identifiers.
     */
    @SuppressWarnings("CodeBlock2Expr")
    @Override
    public void fetchStatus(PCUser user, final String operationId, TypedCallback callback) {
        Bundle bundle = new Bundle();

        ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_OPERATION_DATA_V4, operationId);
        sendRequest(request, ApiService.HttpMethod.POST, bundle, PayControlSdk.getInstance().sessionTimer, user, new NetworkInteractor.ResultListener() {
            @Override
            public void onTaskCreated(PayTask task) {
                PayControlSdk.runOnMainThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onResult(TaskResult result) {
                if (result.getStatus() == TaskResult.Status.TaskCancelled) {
                    PayControlSdk.runOnMainThread(callback::onTaskCancelled);
                } else if(result.getStatus() == TaskResult.Status.RequestFail) {
                    if(result.getData() instanceof ApiError) {
                        PayControlSdk.runOnMainThread(() -> callback.error((ApiError) result.getData()));
                    } else if(result.getData() instanceof SdkError) {
                        PcLogger.errorMessage("PCNetworkInteractorV4", "Network request was not performed: " + ((SdkError)result.getData()).getMessage());
                        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(3)));
                    }
                } else {
                    // The returned Operation is completed on the client side: id becomes the
                    // requested operationId, comment becomes user.userId and name becomes
                    // user.publicId. Every transaction gets systemId set to user.userId and name
                    // set to user.publicId, overwriting whatever the parsed result held.
                    Operation operation = (Operation) result.getData();
                    operation.id = operationId;
                    operation.comment = user.userId;
                    operation.name = user.publicId;
                    for(Transaction transaction: operation.transactions) {
                        transaction.systemId = user.userId;
                        transaction.name = user.publicId;
                    }

                    PayControlSdk.runOnMainThread(() -> callback.success(operation));
                }
            }
        });
    }
}
