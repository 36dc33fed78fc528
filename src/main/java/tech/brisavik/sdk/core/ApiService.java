/*
 * Declares a set of asynchronous calls, most taking the PCUser they act for and reporting through
 * a callback. Methods without a body must be implemented by every backend. The rest have default
 * bodies that hand off to the matching static method in ErrorCallbacks, which posts error 7 to the
 * supplied callback through PayControlSdk.runOnMainThread. A backend therefore overrides only the
 * calls it supports, and a caller of any other call still gets one error callback instead of
 * silence. The request name from getBaseUrl is derived from getMinApiVersion.
 */
package tech.brisavik.sdk.core;

import android.annotation.SuppressLint;

import java.util.List;

import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ContextSuccessCallback;
import tech.brisavik.sdk.v5.utils.KeyOperationListener;
import tech.brisavik.sdk.v5.utils.ListCallback;
import tech.brisavik.sdk.v5.utils.ListResultCallback;
import tech.brisavik.sdk.v5.utils.ModelCallback;
import tech.brisavik.sdk.v5.utils.PairCallback;
import tech.brisavik.sdk.v5.utils.ProgressCallback;
import tech.brisavik.sdk.v5.utils.ResultCallback;
import tech.brisavik.sdk.v5.utils.SessionCallback;
import tech.brisavik.sdk.v5.utils.StringArrayCallback;
import tech.brisavik.sdk.v5.utils.StringArrayListener;
import tech.brisavik.sdk.v5.utils.StringCallback;
import tech.brisavik.sdk.v5.utils.TaskErrorCallback;
import tech.brisavik.sdk.v5.utils.TypedCallback;
import tech.brisavik.sdk.v5.utils.UserErrorCallback;

interface ApiService {
    /**
     * Abstract, with no fallback: every implementation must answer this call itself, as for
     * declineTransaction, getTransactions, getTransactionData, checkHealth,
     * registerWithKeyGenerator and confirmTransaction.
     */
    void rejectAuthentication(PCUser user, EventPayload eventPayload, ContextSuccessCallback contextSuccessCallback);

    /**
     * The fallback ignores login and uses the two-argument error form with null as the first
     * argument, so DataCallback implementations must accept a null there.
     */
    default void loadSettings(Login login, Login.DataCallback dataCallback) {
        ErrorCallbacks.notifyLoginDataError(this, login, dataCallback);
    }

    void declineTransaction(PCUser user, String token, DeclineInfo declinationResult, ContextSuccessCallback contextSuccessCallback);

    default void cancelOperation(PCUser user, String name, StringCallback stringCallback) {
        ErrorCallbacks.notifyRawTextError(this, user, name, stringCallback);
    }

    default void submitRequest(PCUser user, SessionCallback sessionCallback) {
        ErrorCallbacks.notifySessionError(this, user, sessionCallback);
    }

    /**
     * getBaseUrl does not read this value, because it uses getMinApiVersion; changing this value
     * leaves the request name unchanged.
     */
    int getApiVersion();

    default void sendPayment(PCUser user, AuthHandler authHandler, UserErrorCallback userErrorCallback) {
        ErrorCallbacks.notifyUserError(this, user, authHandler, userErrorCallback);
    }

    default void requestKeys(PCUser user, ActionCallback actionCallback) {
        ErrorCallbacks.notifyActionError(this, user, actionCallback);
    }

    void getTransactions(PCUser user, StringArrayListener stringArrayListener);

    default void sendTransactionData(PCUser user, Transaction transaction, ProgressCallback progressCallback) {
        ErrorCallbacks.notifyProgressError(this, user, transaction, progressCallback);
    }

    /**
     * The fallback ignores template, action and partnerId, and calls only successCallback.error
     * with a null first argument.
     */
    default void confirmPayment(PCUser user, String template, String action, String partnerId, InteractionManager.SuccessCallback successCallback) {
        ErrorCallbacks.notifySuccessError(this, user, template, action, partnerId, successCallback);
    }

    default void cancelTransaction(PCUser user, String partnerId, PairCallback pairCallback) {
        ErrorCallbacks.notifyPairError(this, user, partnerId, pairCallback);
    }

    int getMinApiVersion();

    default void verifyPin(PCUser user, String text, StringCallback stringCallback) {
        ErrorCallbacks.notifyPostTextError(this, user, text, stringCallback);
    }

    default void updateKeys(PCUser user, InteractionManager.EventCallback eventCallback) {
        ErrorCallbacks.notifyEventError(this, user, eventCallback);
    }

    void getTransactionData(PCUser user, String action, ListResultCallback listResultCallback);

    default void requestStatus(PCUser user, StringCallback stringCallback) {
        ErrorCallbacks.notifyStringError(this, user, stringCallback);
    }

    /**
     * The fallback leaves operation, both lists and authHandler untouched; only resultCallback
     * receives error 7.
     */
    default void submitOperations(PCUser user, Operation operation, List<CallbackHolder> callbackHolder, List<DeclinationResult> declinationResults, AuthHandler authHandler, ResultCallback resultCallback) {
        ErrorCallbacks.notifyOperationError(this, user, operation, callbackHolder, declinationResults, authHandler, resultCallback);
    }

    /**
     * The fallback never invokes byteCallback or authHandler; only contextSuccessCallback hears of
     * the failure, with null as its first argument.
     */
    default void makePayment(PCUser user, String path, ByteCallback byteCallback, AuthHandler authHandler, String mimeType, ContextSuccessCallback contextSuccessCallback) {
        ErrorCallbacks.notifyErrorWithContext(this, user, path, byteCallback, authHandler, mimeType, contextSuccessCallback);
    }

    default void requestCertificate(PCUser user, ListCallback listCallback) {
        ErrorCallbacks.notifyListError(this, user, listCallback);
    }

    default void checkLicense(PCUser user, StringArrayCallback stringArrayCallback) {
        ErrorCallbacks.notifyStringArrayError(this, user, stringArrayCallback);
    }

    default void sendOperation(PCUser user, AuthHandler authHandler, TaskErrorCallback taskErrorCallback) {
        ErrorCallbacks.notifyTaskError(this, user, authHandler, taskErrorCallback);
    }

    default void requestTransaction(PCUser user, String url, String body, ActionCallback actionCallback) {
        ErrorCallbacks.notifyStringActionError(this, user, url, body, actionCallback);
    }

    /**
     * Returns a request name rather than an address: formatRequestName turns getMinApiVersion into
     * the suffix, so overriding getMinApiVersion is what changes it.
     */
    @SuppressLint("DefaultLocale")
    default String getBaseUrl() {
        return ErrorCallbacks.formatRequestName(this);
    }

    /**
     * Unlike the other calls, checkHealth takes no PCUser, and it has no fallback body.
     */
    void checkHealth(InteractionManager.VersionCallback versionCallback);

    void registerWithKeyGenerator(PCUser user, String url, DeviceType deviceType, KeyOperationListener keyOperationListener, ActionCallback actionCallback);

    default void requestToken(PCUser user, ModelCallback modelCallback) {
        ErrorCallbacks.notifyModelError(this, user, modelCallback);
    }

    default void fetchStatus(PCUser user, String code, TypedCallback typedCallback) {
        ErrorCallbacks.notifyTypedError(this, user, code, typedCallback);
    }

    default void queryOperation(PCUser user, String jsonBody, StringCallback stringCallback) {
        ErrorCallbacks.notifyStringResultError(this, user, jsonBody, stringCallback);
    }

    void confirmTransaction(PCUser user, String src, ByteCallback byteCallback, String protocol, ContextSuccessCallback contextSuccessCallback);

    enum HttpMethod {
        GET,
        POST,
        PATCH
    }
}
