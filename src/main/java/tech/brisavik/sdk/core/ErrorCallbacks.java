/*
 * Supplies the default bodies behind ApiService, one static method per optional call, plus the
 * request-name formatter used by getBaseUrl. Every notify method ignores all of its arguments
 * except the callback and schedules a single error call on it. Callbacks whose error method takes
 * two arguments receive null as the first one. The class holds no state, so separate calls share
 * nothing.
 */
package tech.brisavik.sdk.core;

import android.annotation.SuppressLint;

import java.util.List;
import java.util.Locale;

import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.ContextSuccessCallback;
import tech.brisavik.sdk.v5.utils.ListCallback;
import tech.brisavik.sdk.v5.utils.ModelCallback;
import tech.brisavik.sdk.v5.utils.PairCallback;
import tech.brisavik.sdk.v5.utils.ProgressCallback;
import tech.brisavik.sdk.v5.utils.ResultCallback;
import tech.brisavik.sdk.v5.utils.SessionCallback;
import tech.brisavik.sdk.v5.utils.StringArrayCallback;
import tech.brisavik.sdk.v5.utils.StringCallback;
import tech.brisavik.sdk.v5.utils.TaskErrorCallback;
import tech.brisavik.sdk.v5.utils.TypedCallback;
import tech.brisavik.sdk.v5.utils.UserErrorCallback;

// Fallback implementations of ApiService calls: each reports error 7 on the main thread.
public final class ErrorCallbacks {
    /**
     * The callback is not checked here. It is captured by the lambda, so a null callback fails
     * with NullPointerException when the posted task runs, not in the caller.
     */
    public static void notifyRawTextError(ApiService apiService, PCUser user, String text, StringCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(7)));
    }

    /**
     * Behaves the same as notifyRawTextError and notifyStringResultError; only the ApiService
     * method that calls it differs.
     */
    public static void notifyPostTextError(ApiService apiService, PCUser user, String text, StringCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(7)));
    }

    /**
     * text, byteCallback, authHandler and extra are all ignored, and the error carries null in its
     * first slot, so the callback must tolerate a null there.
     */
    public static void notifyErrorWithContext(ApiService apiService, PCUser user, String text, ByteCallback byteCallback, AuthHandler authHandler, String extra, ContextSuccessCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(null, new ApiError(7)));
    }

    /**
     * Each call builds a new ApiError, so no two callbacks share one error instance.
     */
    public static void notifyModelError(ApiService apiService, PCUser user, ModelCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(7)));
    }

    public static void notifyStringError(ApiService apiService, PCUser user, StringCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(7)));
    }

    /**
     * This is the only method here that reads its ApiService argument; the notify methods never
     * touch theirs.
     */
    @SuppressLint("DefaultLocale")
    public static String formatRequestName(ApiService apiInterface) {
        // %d is formatted with Locale.US so the digits are always ASCII; a request version
        // of 5 gives "jsonrequest_v5".
        return String.format(Locale.US, "jsonrequest_v%d", apiInterface.getMinApiVersion());
    }

    public static void notifyListError(ApiService apiService, PCUser user, ListCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(7)));
    }

    public static void notifyTypedError(ApiService apiService, PCUser user, String text, TypedCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(7)));
    }

    public static void notifyStringArrayError(ApiService apiService, PCUser user, StringArrayCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(7)));
    }

    /**
     * Uses the two-argument form, null first and then the error, as do the progress, event,
     * success, login-data, user and context variants.
     */
    public static void notifySessionError(ApiService apiService, PCUser user, SessionCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(null, new ApiError(7)));
    }

    public static void notifyProgressError(ApiService apiService, PCUser user, Transaction transaction, ProgressCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(null, new ApiError(7)));
    }

    public static void notifyPairError(ApiService apiService, PCUser user, String text, PairCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(7)));
    }

    /**
     * holders and results arrive as raw List types from submitOperations and are never read.
     */
    public static void notifyOperationError(ApiService apiService, PCUser user, Operation operation, List holders, List results, AuthHandler authHandler, ResultCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(7)));
    }

    public static void notifyActionError(ApiService apiService, PCUser user, ActionCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(7)));
    }

    public static void notifyTaskError(ApiService apiService, PCUser user, AuthHandler authHandler, TaskErrorCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(7)));
    }

    public static void notifyEventError(ApiService apiService, PCUser user, InteractionManager.EventCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(null, new ApiError(7)));
    }

    /**
     * Both strings are dropped; ActionCallback receives the same single-argument error as in
     * notifyActionError.
     */
    public static void notifyStringActionError(ApiService apiService, PCUser user, String text, String extra, ActionCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(7)));
    }

    public static void notifySuccessError(ApiService apiService, PCUser user, String text, String extra, String extra2, InteractionManager.SuccessCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(null, new ApiError(7)));
    }

    /**
     * Login.DataCallback also gets null and the error; the Login object is not consulted.
     */
    public static void notifyLoginDataError(ApiService apiService, Login object, Login.DataCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(null, new ApiError(7)));
    }

    public static void notifyUserError(ApiService apiService, PCUser user, AuthHandler authHandler, UserErrorCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(null, new ApiError(7)));
    }

    public static void notifyStringResultError(ApiService apiService, PCUser user, String text, StringCallback callback) {
        PayControlSdk.runOnMainThread(() -> callback.error(new ApiError(7)));
    }
}
