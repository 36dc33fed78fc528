/*
 * Routes every SDK request for a user through an ApiService interactor chosen by that user's
 * server API version, and most operations run a license check first. resolveInteractor builds the
 * interactor from user.attempts or the in-memory versions map; otherwise it probes the server
 * through detectInteractor, whose answer saveInteractor records. Most operations then check the
 * user, resolve the interactor and call runInBackground to check licenses on a new thread. Only
 * then do they invoke the matching interactor method. Failures found here are posted to the main
 * thread through small static helpers. From API 6 on, checkTransactionStatus can refine
 * transaction errors.
 */
package tech.brisavik.sdk.core;

import static tech.brisavik.sdk.core.PayControlSdk.runOnMainThread;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.CallbackUtils;
import tech.brisavik.sdk.v5.utils.ContextSuccessCallback;
import tech.brisavik.sdk.v5.utils.KeyOperationListener;
import tech.brisavik.sdk.v5.utils.ListCallback;
import tech.brisavik.sdk.v5.utils.ListResultCallback;
import tech.brisavik.sdk.v5.utils.ModelCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PairCallback;
import tech.brisavik.sdk.v5.utils.ProgressCallback;
import tech.brisavik.sdk.v5.utils.SessionCallback;
import tech.brisavik.sdk.v5.utils.TypedCallback;
import tech.brisavik.sdk.v5.utils.StringArrayCallback;
import tech.brisavik.sdk.v5.utils.StringArrayListener;
import tech.brisavik.sdk.v5.utils.StringCallback;
import tech.brisavik.sdk.v5.utils.TaskCallback;
import tech.brisavik.sdk.v5.utils.TaskErrorCallback;
import tech.brisavik.sdk.v5.utils.UserErrorCallback;

/**
 * Chooses the network interactor matching the server API version of a user and dispatches
 * requests to it.
 */
class InteractionManager {
    private static final String LOG_TAG = "PCInteractionManager";

    /**
     * Maps the key publicId + "_" + userId to the API version the server reported, so detection
     * runs once per user while this manager lives. The map is only in memory. storeVersion,
     * getStoredVersion and removeVersion all build the key the same way: publicId "p1" and userId
     * "u7" give "p1_u7".
     */
    private final HashMap<String, Integer> versions = new HashMap<>();

    protected InteractionManager() {
    }

    /**
     * Checks the license on a background thread before the callback proceeds
     * @param network the service
     * @param user user
     * @param callback the callback to use
     */
    final void runInBackground(ApiService network,
                                     PCUser user, ResultCallback callback) {
        // Each call starts a new thread. onReady and error are called from it, or from wherever
        // LicenseJson.downloadLicenses delivers its result, not from the main thread. That is why callers post
        // errors back with runOnMainThread.
        new Thread(() -> runLicenseCheck(network, user, callback)).start();
    }

    /**
     * Thin wrapper that the thread started by runInBackground executes; the whole decision happens
     * in checkLicenseValid.
     */
    private void runLicenseCheck(@NonNull ApiService network, PCUser user,
                                 @NonNull ResultCallback callback) {
        checkLicenseValid(network, user, callback);
    }

    /**
     * Decides whether the operation may proceed under the license rules, and each branch ends in
     * one call to onReady or error. The method is synchronized on this manager, so concurrent
     * background threads enter the checks one at a time. If downloadLicenses delivers its result
     * after returning, the callback runs outside that lock.
     */
    private synchronized void checkLicenseValid(ApiService network, PCUser user, ResultCallback callback) {
        // API versions below 7 use no licenses, so the check passes at once. An API 6 interactor,
        // for example, goes straight to onReady without touching the license storage.
        if (network.getApiVersion() < 7) {
            PcLogger.verbose(LOG_TAG, "No license required for API " + network.getApiVersion());
            callback.onReady();
            return;
        }
        // A storage that already reports valid skips the download, so the network is used only
        // when the stored licenses are not valid.
        if (user.getLicenseStorage().isValid()) {
            PcLogger.verbose(LOG_TAG, "License is already valid for " + user.getLicenseStorage().getClass().getName());
            callback.onReady();
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        // Fetches licenses for the user and hands them to the storage. Success depends on the
        // storage's update accepting them, not on the download alone.
        LicenseJson.downloadLicenses(user, new ListCallback() {
            @Override
            public void onResults(List<License2> licenses) {
                latch.countDown();
                // An empty list and a rejected update both end in ApiError(14). Only a non-empty
                // list that update accepts lets the operation continue.
                if (licenses.isEmpty()) {
                    callback.error(new ApiError(14));
                } else if (user.getLicenseStorage().update(licenses)) {
                    callback.onReady();
                } else {
                    callback.error(new ApiError(14));
                }
            }

            @Override
            public void error(ApiError apiError) {
                // A download failure is logged, and the download's own ApiError is passed on
                // unchanged. It does not become the ApiError(14) used for unusable license lists.
                PcLogger.errorMessage(LOG_TAG, "Failed to update licenses: " + apiError);
                latch.countDown();
                callback.error(apiError);
            }

            // Task lifecycle hooks are forwarded to CallbackUtils, the same way in every anonymous
            // task callback of this class.
            @Override
            public void onTaskCancelled() { CallbackUtils.bindCallback(this); }

            @Override
            public void onTaskCreated(@NonNull PayTask task) { CallbackUtils.bindTaskCallback(this, task); }
        });
    }

    /**
     * Records the version the server reported and hands back the matching interactor.
     * user.attempts is set to the version, except that 0 becomes 1, while the versions map keeps
     * the raw value. For example, version 0 sets attempts to 1, stores 0, and the default branch
     * builds NetworkInteractor. Version 5 sets attempts to 5, stores 5, and builds Version5Client.
     */
    private void saveInteractor(PCUser user, InteractorCallback localCallback,
                                  int version) {
        PcLogger.info(LOG_TAG, "saveInteractor::interactor version = " + version);
        if (version == 0)
            user.attempts = 1;
        else
            user.attempts = version;

        // The stored value is what resolveInteractor reads when user.attempts is 0 on a later call
        // for a user with the same publicId and userId.
        storeVersion(user, version);

        final Context context = PayControlSdk.getContext();
        // Each case builds the interactor with the user's device ID and the SDK context fetched
        // above, and hands it to the callback at once.
        switch (version) {
            case 2:
                final ApiService interactorOldVersion = new PasswordNetworkInteractor(user.deviceId, context);
                localCallback.onInteractor(interactorOldVersion);
                break;
            case 3:
                final ApiService interactorv3 = new NetworkInteractorV3(user.deviceId, context);
                localCallback.onInteractor(interactorv3);
                break;
            case 4:
                final ApiService interactorv4 = new NetworkInteractorV4(user.deviceId, context);
                localCallback.onInteractor(interactorv4);
                break;
            case 5:
                final ApiService interactorv5 = new Version5Client(user.deviceId, context);
                localCallback.onInteractor(interactorv5);
                break;
            case 6:
                final ApiService interactorv6 = new PCNetworkInteractorV6(user.deviceId, context);
                localCallback.onInteractor(interactorv6);
                break;
            case 7:
                final ApiService interactorv7 = new LicensesV7Task(user.deviceId, context);
                localCallback.onInteractor(interactorv7);
                break;
            // Any version not listed here, 0 and 1 included, is served by NetworkInteractor. A
            // version above 7 therefore gets NetworkInteractor now, but resolveInteractor later
            // treats the same attempts value as unknown and detects again.
            default:
                final ApiService interactorv1 = new NetworkInteractor(user.deviceId, context);
                localCallback.onInteractor(interactorv1);
                break;
        }
    }

    /**
     * Asks the server which API version it supports. On failure falls back to an older
     * interactor until API 1 is reached.
     */
    private void detectInteractor(PCUser user, InteractorCallback localCallback, ApiService network) {
        // Each call, recursive retries included, checks initialization again. An uninitialized SDK
        // ends detection with ApiError(19), delivered on the calling thread rather than posted.
        if (!PayControlSdk.isInitialized()) {
            localCallback.error(new ApiError(19));
            return;
        }
        final Context context = PayControlSdk.getContext();
        // The probe starts with the interactor passed in; resolveInteractor passes
        // NetworkInteractorV3. The "+" in the log is added when the probed version is above 2.
        int apiVersion = network.getApiVersion();
        PcLogger.info(LOG_TAG, "Checking for supporting API version " + apiVersion + (apiVersion > 2 ? "+" : ""));
        // checkHealth answers with the version to use, which goes straight to saveInteractor. Each
        // probe therefore ends either in an onInteractor call through saveInteractor, in an error,
        // or in another probe.
        network.checkHealth(new VersionCallback() {
            @Override
            public void onVersion(int version) {
                saveInteractor(user, localCallback, version);
            }

            @Override
            public void error(ApiError apiError) {
                // An error of type 1 stops detection and is passed on as it is. Any other error,
                // or a null one, triggers a retry with an older interactor.
                if (apiError != null && apiError.getType() == 1) {
                    localCallback.error(apiError);
                } else {
                    // The fallback depends on the getApiVersion of the interactor that just
                    // failed. A value of 2 retries with NetworkInteractor, 1 gives up with
                    // ApiError(11), and any other value retries with PasswordNetworkInteractor.
                    // For example, a failed probe whose interactor reports 3, with an error whose
                    // type is not 1, recurses into detectInteractor with
                    // PasswordNetworkInteractor.
                    int currentVersion = network.getApiVersion();
                    if (currentVersion != 1) {
                        if (currentVersion != 2) {
                            detectInteractor(user, localCallback, new PasswordNetworkInteractor(user.deviceId, context));
                        } else {
                            detectInteractor(user, localCallback, new NetworkInteractor(user.deviceId, context));
                        }
                    } else {
                        localCallback.error(new ApiError(11));
                    }
                }
            }

            @Override
            public void onTaskCancelled() { CallbackUtils.bindCallback(this); }

            @Override
            public void onTaskCreated(@NonNull PayTask task) { CallbackUtils.bindTaskCallback(this, task); }
        });
    }

    /**
     * Returns the interactor for the known API version of the user or detects it
     * @param user user
     * @param localCallback receives the interactor
     */
    void resolveInteractor(PCUser user, InteractorCallback localCallback) {
        // Initialization is checked before the null user. An uninitialized SDK reports
        // ApiError(19) synchronously even for a null user. A null user on an initialized SDK gets
        // ApiError(3), posted to the main thread.
        if (!PayControlSdk.isInitialized()) {
            localCallback.error(new ApiError(19));
            return;
        }
        if (user == null) {
            runOnMainThread(() -> failInteractorCallback(localCallback));
            return;
        }
        final Context context = PayControlSdk.getContext();
        PcLogger.info(LOG_TAG, "Detecting interactor for " + user.userId);
        String deviceId = user.deviceId;
        PcLogger.info(LOG_TAG, "API version from user props: " + user.attempts);
        // user.attempts carries the API version here. When it is 0 the versions map is consulted,
        // and a non-zero stored value is written back into user.attempts so the next call finds it
        // directly. For example, attempts 0 with a stored 6 makes attempts 6 and selects
        // PCNetworkInteractorV6.
        int version = user.attempts;
        if (version == 0) {
            version = getStoredVersion(user);
            PcLogger.info(LOG_TAG, "API version from versions table: " + version);
            if (version != 0)
                user.attempts = version;
        }
        ApiService interactor;
        // Versions 1 to 7 each map to one interactor class, built fresh on every call with the
        // user's device ID. No interactor instance is kept between calls.
        switch (version) {
            case 1:
                interactor = new NetworkInteractor(deviceId, context);
                break;
            case 2:
                interactor = new PasswordNetworkInteractor(deviceId, context);
                break;
            case 3:
                interactor = new NetworkInteractorV3(deviceId, context);
                break;
            case 4:
                interactor = new NetworkInteractorV4(deviceId, context);
                break;
            case 5:
                interactor = new Version5Client(deviceId, context);
                break;
            case 6:
                interactor = new PCNetworkInteractorV6(deviceId, context);
                break;
            case 7:
                interactor = new LicensesV7Task(deviceId, context);
                break;
            default:
                interactor = null;
                break;
        }
        // A version of 0, or any value outside 1 to 7, leaves interactor null and starts server
        // detection from NetworkInteractorV3. The callback then comes from the health check path
        // instead of from this call.
        if (interactor == null) {
            PcLogger.warning(LOG_TAG, "No interactor defined yet, trying to detect");
            detectInteractor(user, localCallback, new NetworkInteractorV3(user.deviceId, context));
        } else {
            PcLogger.info(LOG_TAG, "Network interactor is already defined: " + interactor.getApiVersion());
            localCallback.onInteractor(interactor);
        }
    }

    /**
     * Forgets the stored version, so the next resolve with attempts 0 probes the server again.
     * user.attempts itself is left as it is.
     */
    protected void removeVersion(PCUser user) {
        String key = user.publicId + "_" + user.userId;
        versions.remove(key);
    }

    /**
     * Returns the API version stored for the user, or 0 if none is stored
     * @param user user to find the version
     */
    protected int getStoredVersion(PCUser user) {
        // A missing entry reads as 0, the same value resolveInteractor treats as an unknown
        // version.
        String key = user.publicId + "_" + user.userId;
        Integer transactionVersion = versions.get(key);
        return transactionVersion == null ? 0 : transactionVersion;
    }

    /**
     * Stores the API version for the user
     * @param user user object
     * @param version API version supported by the server
     */
    protected void storeVersion(PCUser user, int version) {
        // Overwrites any earlier entry for the same key, so the latest server answer wins.
        String key = user.publicId + "_" + user.userId;
        versions.put(key, version);
    }

    /**
     * Before the registration, reports root access and high risk apps for online users
     * when the API version is 3 or higher
     */
    protected void registerWithKeyGenerator(@Nullable PCUser user, @NonNull String parameter,
                                            @NonNull DeviceType deviceType,
                                            @NonNull KeyOperationListener listener,
                                            @NonNull ActionCallback callback) {
        // A null user gets ApiError(3), and a null or empty device ID gets ApiError(4). Both are
        // posted to the main thread, and nothing else runs in either case.
        if (user == null) {
            runOnMainThread(() -> failActionCallbackOnce(callback));
        } else if (user.getDeviceId() == null || user.getDeviceId().isEmpty()) {
            runOnMainThread(() -> failActionCallbackFinal(callback));
        } else {
            // The backup key is generated once, before the interactor is resolved. It therefore
            // exists on the user object even when resolution or the license check later fails, and
            // an existing key is kept.
            if (user.backupKey == null)
                user.backupKey = UUID.randomUUID().toString();
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    // Registration waits for the license check, and only onReady proceeds. Resolve
                    // failures and license failures reach the same callback through deliverError
                    // on the main thread.
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            // Security reporting needs API 3 or later and an online user. The
                            // events are sent without waiting for their outcome, and registration
                            // below goes on in any case. Their success or failure is only logged.
                            if (interactor.getApiVersion() >= 3 && user.isOnline()) {
                                // A root finding sends a RootDetected event through
                                // sendSecurityEvent. That method can still refuse it, for example
                                // with ApiError(7) when the user's flags fail hasMask2, and such a
                                // refusal shows only in the log.
                                if (PayControlSdk.checkRoot()) {
                                    PcLogger.warning(LOG_TAG, "Root access detected, sending event for user " + user.userId);
                                    sendSecurityEvent(user, new EventPayload(EventPayload.EventType.RootDetected),
                                            new ContextSuccessCallback() {
                                                @Override
                                                public void success() {
                                                    PcLogger.info(LOG_TAG, "Event about the root access for user " +
                                                            user.userId + " was registered");
                                                }

                                                @Override
                                                public void error(@Nullable PCError pcError, @Nullable ApiError apiError) {
                                                    // The log prefers the PCError message, falls back to
                                                    // the ApiError message, and prints "unknown reason"
                                                    // when both are null.
                                                    PcLogger.warning(LOG_TAG, "Could not send event about the root access for user " +
                                                            user.userId + ": " + (pcError == null && apiError == null
                                                            ? "unknown reason" : (pcError == null ? apiError : pcError).getMessage()));
                                                }

                                                @Override
                                                public void onTaskCancelled() { CallbackUtils.bindCallback(this); }

                                                @Override
                                                public void onTaskCreated(@NonNull PayTask task) { CallbackUtils.bindTaskCallback(this, task); }
                                            });
                                }
                                // getSpyApps scans the installed apps on every call, so the report
                                // covers the apps present now. An empty map sends nothing.
                                HashMap<String, String> apps = PayControlSdk.getSpyApps();
                                if (apps.isEmpty() == false) {
                                    PcLogger.warning(LOG_TAG, "High risk apps detected, sending event for user " + user.userId);
                                    // The detected app map travels inside the event payload
                                    // together with the HighRiskAppsDetected type.
                                    sendSecurityEvent(user, new EventPayload(
                                            EventPayload.EventType.HighRiskAppsDetected, apps),
                                            new ContextSuccessCallback() {
                                                @Override
                                                public void success() {
                                                    PcLogger.info(LOG_TAG, "Event about high risk apps for user " +
                                                            user.userId + " was registered");
                                                }

                                                @Override
                                                public void error(@Nullable PCError pcError, @Nullable ApiError apiError) {
                                                    PcLogger.warning(LOG_TAG, "Could not send event about high risk apps for user " +
                                                            user.userId + ": " + (pcError == null && apiError == null
                                                            ? "unknown reason" : (pcError == null ? apiError : pcError).getMessage()));
                                                }

                                                @Override
                                                public void onTaskCancelled() { CallbackUtils.bindCallback(this); }

                                                @Override
                                                public void onTaskCreated(@NonNull PayTask task) { CallbackUtils.bindTaskCallback(this, task); }
                                            });
                                }
                            }
                            // Runs whether or not a security event was sent or accepted. For API
                            // versions below 3 or offline users, it is the only step after the
                            // license check.
                            interactor.registerWithKeyGenerator(user, parameter, deviceType, listener, callback);
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(callback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
        }
    }

    /**
     * Uses the same guard, resolve and license-check chain as the other operations. For
     * EventCallback a null user reports PCError(11) and an empty device ID reports ApiError(4),
     * each in its own argument with the other null.
     */
    protected void updateKeys(@Nullable PCUser user, @NonNull EventCallback callback) {
        if (user == null)
            runOnMainThread(() -> failEventCallbackError(callback));
        else if (user.getDeviceId() == null || user.getDeviceId().isEmpty())
            runOnMainThread(() -> failEventCallback(callback));
        else
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    // The interactor's updateKeys reports to the caller's callback itself; this
                    // class routes only the failures that happen before that call.
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            interactor.updateKeys(user, callback);
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(callback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
    }

    /**
     * A null user yields PCError(11) and an empty device ID ApiError(4). Otherwise the request
     * goes out only after the license check passes.
     */
    protected void submitRequest(PCUser user, SessionCallback localSubmitCallback) {
        if (user == null) {
            runOnMainThread(() -> failSessionCallback(localSubmitCallback));
        } else if (user.getDeviceId() == null || user.getDeviceId().isEmpty()) {
            runOnMainThread(() -> failSessionCallbackAgain(localSubmitCallback));
        } else {
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            interactor.submitRequest(user, localSubmitCallback);
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(localSubmitCallback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(localSubmitCallback, apiError));
                }
            });
        }
    }

    /**
     * Reads the deviceId field directly instead of getDeviceId(). A null user gives ApiError(3)
     * and a null or empty ID gives ApiError(4).
     */
    protected void checkLicense(PCUser user, StringArrayCallback submitCallback) {
        if (user == null) {
            runOnMainThread(() -> failStringArrayCallback(submitCallback));
        } else if (user.deviceId == null || user.deviceId.isEmpty()) {
            runOnMainThread(() -> failStringArrayCallbackAgain(submitCallback));
        } else {
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            // The interactor's own checkLicense runs after runInBackground's
                            // check, which passes at once below API 7.
                            interactor.checkLicense(user, submitCallback);
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(submitCallback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(submitCallback, apiError));
                }
            });
        }
    }

    /**
     * A null user gives ApiError(3) and an empty device ID ApiError(4). Otherwise keys are
     * requested after the license check.
     */
    protected void requestKeys(PCUser user, ActionCallback submitCallback) {
        if (user == null) {
            runOnMainThread(() -> failActionCallbackLater(submitCallback));
        } else if (user.getDeviceId() == null || user.getDeviceId().isEmpty()) {
            runOnMainThread(() -> failActionCallback(submitCallback));
        } else {
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            interactor.requestKeys(user, submitCallback);
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(submitCallback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(submitCallback, apiError));
                }
            });
        }
    }

    /**
     * Builds a user from backup data and sends the payment for it
     *
     * @param userData     user credentials
     * @param parameter    additional parameter
     * @param callback     the listener for callbacks
     */
    protected void sendPaymentFromBackup(UserBackupData userData, AuthHandler parameter,
                                         @NonNull UserErrorCallback callback) {
        // Only the backup fields below are copied. The API version comes from resolveInteractor,
        // through user.attempts or the versions map keyed by this publicId and userId.
        final PCUser user = new PCUser();
        // The backup's externalUrl becomes the device ID that every interactor is built with.
        user.deviceId = userData.externalUrl;
        user.publicId = userData.systemId;
        user.userId = userData.userId;
        user.type = userData.type;
        user.version = userData.keyVersion;
        resolveInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(ApiService interactor) {
                // The payment is sent without the runInBackground license step, on whichever
                // thread resolveInteractor calls back on.
                interactor.sendPayment(user, parameter, callback);
            }

            @Override
            public void error(@Nullable ApiError error) {
                runOnMainThread(() -> deliverError(callback, error));
            }
        });
    }

    protected void sendOperation(PCUser user, AuthHandler parameter,
                                 TaskErrorCallback submitCallback) {
        // A null AuthHandler is refused together with a null user, both with ApiError(3).
        if (user == null || parameter == null) {
            runOnMainThread(() -> failTaskErrorCallback(submitCallback));
        } else if (user.getDeviceId() == null || user.getDeviceId().isEmpty()) {
            runOnMainThread(() -> failTaskErrorCallbackAgain(submitCallback));
        } else {
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            interactor.sendOperation(user, parameter, submitCallback);
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(submitCallback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(submitCallback, apiError));
                }
            });
        }
    }

    /**
     * Standard chain: ApiError(3) for a null user, ApiError(4) for an empty device ID, then
     * resolve, the license check and the interactor's getTransactions.
     */
    protected void getTransactions(PCUser user, StringArrayListener callback) {
        if (user == null)
            runOnMainThread(() -> failStringArrayListener(callback));
        else if (user.getDeviceId() == null || user.getDeviceId().isEmpty())
            runOnMainThread(() -> failStringArrayListenerAlt(callback));
        else
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            interactor.getTransactions(user, callback);
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(callback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
    }

    /**
     * Same chain for a transaction request: ApiError(3) for a null user, ApiError(4) for an empty
     * device ID. The type and content strings reach the interactor unchanged after the license
     * check.
     */
    protected void requestTransaction(PCUser user, String type, String content,
                                      ActionCallback callback) {
        if (user == null)
            runOnMainThread(() -> failActionCallbackAgain(callback));
        else if (user.getDeviceId() == null || user.getDeviceId().isEmpty())
            runOnMainThread(() -> failActionCallbackRetry(callback));
        else
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            interactor.requestTransaction(user, type, content, callback);
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(callback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
    }

    /**
     * Skips the license check, so the interactor's cancelOperation is called as soon as the
     * interactor is known. A null or empty device ID reports ApiError(4).
     */
    protected void cancelOperation(PCUser user, String code, StringCallback submitCallback) {
        String deviceId = user.deviceId;

        if (deviceId == null || deviceId.isEmpty())
            runOnMainThread(() -> failStringCallbackRetry(submitCallback));
        else
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    interactor.cancelOperation(user, code, submitCallback);
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(submitCallback, apiError));
                }
            });
    }

    /**
     * For TypedCallback a null user gives ApiError(3) and an empty device ID ApiError(4). The
     * status query runs after the license check.
     */
    protected void fetchStatus(PCUser user, String operationId, TypedCallback callback) {
        if (user == null)
            runOnMainThread(() -> failStatusCallback(callback));
        else if (user.deviceId == null || user.deviceId.isEmpty())
            runOnMainThread(() -> failStatusCallbackAgain(callback));
        else
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            interactor.fetchStatus(user, operationId, callback);
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(callback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
    }

    /**
     * SuccessCallback takes two error arguments. A null user sends PCError(11) with no ApiError,
     * and an empty device ID sends ApiError(4) with no PCError.
     */
    protected void confirmPayment(PCUser user, String type, String password, String operation, SuccessCallback callback) {
        if (user == null)
            runOnMainThread(() -> failSuccessCallback(callback));
        else if (user.getDeviceId() == null || user.getDeviceId().isEmpty())
            runOnMainThread(() -> failSuccessCallbackNull(callback));
        else
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            interactor.confirmPayment(user, type, password, operation, callback);
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(callback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
    }

    /**
     * The PIN is checked only after the license check; a null or empty device ID reports
     * ApiError(4) on the main thread.
     */
    protected void verifyPin(PCUser user, String password, StringCallback callback) {
        String deviceId = user.deviceId;

        if (deviceId == null || deviceId.isEmpty()) {
            runOnMainThread(() -> failStringCallbackLater(callback));
        } else {
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            interactor.verifyPin(user, password, callback);
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(callback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
        }
    }

    /**
     * Queries the operation after the license check; a null or empty device ID reports ApiError(4)
     * on the main thread.
     */
    protected void queryOperation(PCUser user, String operation, StringCallback callback) {
        String deviceId = user.deviceId;

        if (deviceId == null || deviceId.isEmpty())
            runOnMainThread(() -> failStringCallback(callback));
        else
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            interactor.queryOperation(user, operation, callback);
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(callback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
    }

    /**
     * For API 6 and later, when the server reports an invalid transaction status, asks it for
     * the actual status of the transaction and reports a more specific error
     * @param user user that has received the update
     * @param id transaction ID
     * @param requestError details that server has returned
     * @param callback a listener to process a result
     */
    final void checkTransactionStatus(ApiService interactor, PCUser user, String id, ApiError requestError,
                                          ErrorCallback callback) {
        final ApiError error = requestError;
        // Only API 6 and later with a TRANSACTION_STATUS_INVALID code trigger the lookup. Every
        // other case returns the original error unchanged, and each branch calls the callback
        // once.
        if (interactor.getApiVersion() < 6)
            callback.error(error);
        else if (error.getCode() != ApiError.ErrorCode.TRANSACTION_STATUS_INVALID.getCode())
            callback.error(error);
        else {
            // cancelTransaction is used here to fetch the transaction's current status and reason
            // as a pair. Its answer only chooses which error to report and never turns the failure
            // into success.
            interactor.cancelTransaction(user, id, new PairCallback() {
                @Override
                public void onPair(String status, String reason) {
                    PcLogger.debug(LOG_TAG, "Got transaction status: " + status + "/" + reason);
                    if (status == null) {
                        callback.error(error);
                    } else {
                        // Status and reason are compared in lower case. For example, "DECLINED"
                        // with "Timeout" gives ApiError(18), and "declined" with "canceled" gives
                        // ApiError(17). "declined" with no reason or another reason gives
                        // ApiError(16). "confirmed" or "autosigned" gives ApiError(15). Any other
                        // status returns the original error.
                        switch (status.toLowerCase()) {
                            case "confirmed":
                            case "autosigned":
                                callback.error(new ApiError(15));
                                break;
                            case "declined":
                                if (reason == null) {
                                    callback.error(new ApiError(16));
                                } else {
                                    switch (reason.toLowerCase()) {
                                        case "timeout":
                                            callback.error(new ApiError(18));
                                            break;
                                        case "canceled":
                                            callback.error(new ApiError(17));
                                            break;
                                        default:
                                            callback.error(new ApiError(16));
                                            break;
                                    }
                                }
                                break;
                            default:
                                callback.error(error);
                                break;
                        }
                    }
                }

                @Override
                public void error(ApiError cancelError) {
                    // If the status cannot be fetched, the original request error is reported, so
                    // a failed lookup never replaces the first failure.
                    PcLogger.warning(LOG_TAG, "Failed to get transaction status: " + cancelError);
                    callback.error(error);
                }

                @Override
                public void onTaskCancelled() { CallbackUtils.bindCallback(this); }

                @Override
                public void onTaskCreated(@NonNull PayTask task) { CallbackUtils.bindTaskCallback(this, task); }
            });
        }
    }

    /**
     * Single-method target for checkTransactionStatus, so callers can pass a method reference or a
     * lambda that adapts the error to their own callback type.
     */
    interface ErrorCallback {
        void error(ApiError error);
    }

    /**
     * A null user gives PCError(11) and an empty device ID ApiError(4). The data checks and the
     * upload follow once the interactor is known.
     */
    protected void sendTransactionData(PCUser user, Transaction response,
                                       ProgressCallback callback) {
        if (user == null)
            runOnMainThread(() -> failProgressCallback(callback));
        else if (user.getDeviceId() == null || user.getDeviceId().isEmpty())
            runOnMainThread(() -> failProgressCallbackAgain(callback));
        else
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    // Below API 3 nothing is uploaded and no license step runs. The transaction is
                    // returned if its binary is non-empty, else PCError(31) is reported. From API
                    // 3 the transaction must have data to fetch (hasData) before the license check starts.
                    if (interactor.getApiVersion() < 3) {
                        // older APIs need no upload, the local file is returned as is
                        if (response.binaryFile != null && response.binaryFile.length() != 0L)
                            runOnMainThread(() -> returnTransaction(callback, response));
                        else
                            runOnMainThread(() -> failProgressCallbackNoData(callback));
                    } else if (!response.hasData())
                        runOnMainThread(() -> failProgressCallbackNoData(callback));
                    else
                        runInBackground(interactor, user, new ResultCallback() {
                            @Override
                            public void onReady() {
                                // Upload starts only after the license check; the interactor
                                // reports progress and the result to the callback itself.
                                interactor.sendTransactionData(user, response, callback);
                            }

                            @Override
                            public void error(ApiError apiError) {
                                runOnMainThread(() -> deliverError(callback, apiError));
                            }
                        });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
    }

    protected void getTransactionData(PCUser user, String code,
                                      ListResultCallback callback) {
        if (user == null)
            runOnMainThread(() -> failListResultCallback(callback));
        else if (user.getDeviceId() == null || user.getDeviceId().isEmpty())
            runOnMainThread(() -> failListResultCallbackAgain(callback));
        else
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            // Wraps the caller's callback, so success passes straight through
                            // while any error is first refined by checkTransactionStatus, with the
                            // requested code as the transaction ID.
                            interactor.getTransactionData(user, code, new ListResultCallback() {
                                @Override
                                public void success(Transaction response) {
                                    callback.success(response);
                                }

                                @Override
                                public void error(ApiError localCallbackError) {
                                    // The refined error goes to the caller's callback directly,
                                    // not through runOnMainThread, so it arrives on the thread
                                    // that delivered the interactor's or the lookup's result.
                                    checkTransactionStatus(interactor, user, code, localCallbackError, callback::error);
                                }

                                @Override
                                public void onTaskCancelled() {
                                    CallbackUtils.bindCallback(this);
                                }

                                @Override
                                public void onTaskCreated(@NonNull PayTask task) { CallbackUtils.bindTaskCallback(this, task); }
                            });
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(callback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
    }

    /**
     * Asks for the status without the license check, as soon as the interactor is resolved. A null
     * or empty device ID reports ApiError(4).
     */
    protected void requestStatus(PCUser user, StringCallback callback) {
        final String id = user.deviceId;

        if (id == null || id.isEmpty()) {
            runOnMainThread(() -> failStringCallbackOnce(callback));
        } else {
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    interactor.requestStatus(user, callback);
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
        }
    }

    /**
     * A null user returns early with ApiError(3) before the device ID is read, and an empty device
     * ID gives ApiError(4). The token request itself skips the license check.
     */
    protected void requestToken(PCUser user, ModelCallback callback) {
        if (user == null) {
            runOnMainThread(() -> failModelCallback(callback));
            return;
        }
        final String id = user.deviceId;

        if (id == null || id.isEmpty()) {
            runOnMainThread(() -> failModelCallbackAgain(callback));
        } else {
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    interactor.requestToken(user, callback);
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
        }
    }

    /**
     * The API version test comes before the device ID test. Any user whose attempts is below 7,
     * including 0 for a version not yet known, receives an empty list on the main thread without
     * contacting the server. For example, attempts 6 with an empty device ID still gives an empty
     * list, not ApiError(4).
     */
    protected void requestCertificate(PCUser user, ListCallback callback) {
        if (user == null)
            runOnMainThread(() -> failListCallback(callback));
        else if (user.attempts < 7) {
            PcLogger.warning(LOG_TAG, "No licenses are used prior API 7");
            runOnMainThread(() -> returnEmptyList(callback));
        } else if (user.getDeviceId() == null || user.getDeviceId().isEmpty())
            runOnMainThread(() -> failListCallbackAgain(callback));
        else
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    // From API 7 the certificate request goes to the interactor directly, without
                    // the runInBackground license step.
                    interactor.requestCertificate(user, callback);
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
    }

    /**
     * A null user gives PCError(11) and an empty device ID ApiError(4); the decline runs after the
     * license check.
     */
    protected void declineTransaction(PCUser user, String type, DeclineInfo reason,
                                      ContextSuccessCallback callback) {
        if (user == null)
            runOnMainThread(() -> failContextSuccessCallbackOnce(callback));
        else if (user.getDeviceId() == null || user.getDeviceId().isEmpty())
            runOnMainThread(() -> failContextSuccessCallbackAlt(callback));
        else {
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            // Success passes through unchanged. An error with no ApiError forwards
                            // the PCError alone. An ApiError is refined by checkTransactionStatus
                            // with the type argument as the transaction ID, and the result reaches
                            // the caller as (null, error).
                            interactor.declineTransaction(user, type, reason, new ContextSuccessCallback() {
                                @Override
                                public void success() {
                                    callback.success();
                                }

                                @Override
                                public void error(@Nullable PCError pcError, @Nullable ApiError apiError) {
                                    if (apiError == null)
                                        callback.error(pcError, null);
                                    else
                                        checkTransactionStatus(interactor, user, type, apiError,
                                                statusError -> deliverError(callback, statusError));
                                }

                                @Override
                                public void onTaskCancelled() { CallbackUtils.bindCallback(this); }

                                @Override
                                public void onTaskCreated(@NonNull PayTask task) { CallbackUtils.bindTaskCallback(this, task); }
                            });
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(callback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
        }
    }

    /**
     * A null user gives PCError(11) and an empty device ID ApiError(4); the confirmation goes out
     * after the license check.
     */
    protected void confirmTransaction(PCUser user, String type, ByteCallback password, String code,
                                      ContextSuccessCallback callback) {
        if (user == null)
            runOnMainThread(() -> failContextSuccessCallback(callback));
        else if (user.getDeviceId() == null || user.getDeviceId().isEmpty())
            runOnMainThread(() -> failContextSuccessCallbackLast(callback));
        else {
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            // Routes errors the same way as declineTransaction: PCError-only
                            // failures pass straight on, and ApiError failures go through
                            // checkTransactionStatus keyed by type.
                            interactor.confirmTransaction(user, type, password, code, new ContextSuccessCallback() {
                                @Override
                                public void success() {
                                    callback.success();
                                }

                                @Override
                                public void error(@Nullable PCError pcError, @Nullable ApiError apiError) {
                                    if (apiError == null)
                                        callback.error(pcError, null);
                                    else
                                        checkTransactionStatus(interactor, user, type, apiError,
                                                statusError -> deliverError(callback, statusError));
                                }

                                @Override
                                public void onTaskCancelled() { CallbackUtils.bindCallback(this); }

                                @Override
                                public void onTaskCreated(@NonNull PayTask task) { CallbackUtils.bindTaskCallback(this, task); }
                            });
                        }
                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(callback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
        }
    }

    /**
     * A null user gives PCError(11) and an empty device ID ApiError(4); the payment runs after the
     * license check.
     */
    protected void makePayment(PCUser user, String operationId, ByteCallback password,
                               AuthHandler parameter, String code, ContextSuccessCallback callback) {
        if (user == null)
            runOnMainThread(() -> failContextSuccessCallbackFinal(callback));
        else if (user.getDeviceId() == null || user.getDeviceId().isEmpty())
            runOnMainThread(() -> failContextSuccessCallbackEnd(callback));
        else
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            // Errors carrying an ApiError are refined through
                            // checkTransactionStatus with operationId as the transaction ID.
                            // PCError-only errors pass through as they are.
                            interactor.makePayment(user, operationId, password, parameter, code, new ContextSuccessCallback() {
                                @Override
                                public void success() {
                                    callback.success();
                                }

                                @Override
                                public void error(@Nullable PCError pcError, @Nullable ApiError apiError) {
                                    if (apiError == null)
                                        callback.error(pcError, null);
                                    else
                                        checkTransactionStatus(interactor, user, operationId, apiError,
                                                statusError -> deliverError(callback, statusError));
                                }

                                @Override
                                public void onTaskCancelled() { CallbackUtils.bindCallback(this); }

                                @Override
                                public void onTaskCreated(@NonNull PayTask task) { CallbackUtils.bindTaskCallback(this, task); }
                            });
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(callback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
    }

    /**
     * Sends the event for the user if the user's flags allow it
     * @param user user that receives an event
     * @param event the event to send
     * @param callback the responding listener
     */
    protected void sendSecurityEvent(PCUser user, EventPayload event, ContextSuccessCallback callback) {
        // Three guards run in order, each posted to the main thread. A null user or event gives
        // PCError(37), an empty device ID gives ApiError(4), and a user whose flags fail
        // UserFlags.hasMask2 gets ApiError(7).
        if (user == null || event == null)
            runOnMainThread(() -> failContextSuccessCallbackUnsupported(callback));
        else if (user.getDeviceId() == null || user.getDeviceId().isEmpty())
            runOnMainThread(() -> failContextSuccessCallbackAgain(callback));
        else if (UserFlags.hasMask2(user.flags) == false)
            runOnMainThread(() -> failContextSuccessCallbackCode7(callback));
        else
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    // The event goes to the interactor's rejectAuthentication, which reports to
                    // the same callback. No license check runs here.
                    interactor.rejectAuthentication(user, event, callback);
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(callback, apiError));
                }
            });
    }


    /**
     * The operation, the per-item callbacks and the failures list reach the interactor untouched
     * after the license check, and an empty device ID reports ApiError(4). The last parameter is
     * the utils ResultCallback, written out in full because this class's nested ResultCallback
     * shadows that name.
     */
    protected void submitOperations(PCUser user, Operation operations, List<CallbackHolder> callbacks,
                                    List<DeclinationResult> failures,
                                    AuthHandler parameter,
                                    tech.brisavik.sdk.v5.utils.ResultCallback localSubmitCallback) {
        String deviceId = user.deviceId;

        if (deviceId == null || deviceId.isEmpty()) {
            runOnMainThread(() -> failResultCallbackFinal(localSubmitCallback));
        } else {
            resolveInteractor(user, new InteractorCallback() {
                @Override
                public void onInteractor(ApiService interactor) {
                    runInBackground(interactor, user, new ResultCallback() {
                        @Override
                        public void onReady() {
                            interactor.submitOperations(user, operations, callbacks, failures,
                                    parameter, localSubmitCallback);
                        }

                        @Override
                        public void error(ApiError apiError) {
                            runOnMainThread(() -> deliverError(localSubmitCallback, apiError));
                        }
                    });
                }

                @Override
                public void error(ApiError apiError) {
                    runOnMainThread(() -> deliverError(localSubmitCallback, apiError));
                }
            });
        }
    }

    /**
     * Result contract for confirmPayment: success carries the user. Each error produced in this
     * class fills one of PCError or ApiError and leaves the other null.
     */
    interface SuccessCallback extends TaskCallback {
        void success(PCUser user);

        void error(@Nullable PCError pcError, @Nullable ApiError apiError);
    }

    /**
     * Result contract for updateKeys: success delivers a ChallengeInfo. Each error produced in
     * this class fills one of the two arguments and leaves the other null.
     */
    interface EventCallback extends TaskCallback {
        void onChallenge(ChallengeInfo challenge);

        void error(@Nullable PCError pcError, @Nullable ApiError apiError);
    }

    /**
     * Answer of checkHealth during detection: onVersion passes the version to saveInteractor, and
     * error starts the fallback in detectInteractor.
     */
    interface VersionCallback extends TaskCallback {
        void onVersion(int version);

        void error(ApiError apiError);
    }

    /**
     * Result of resolveInteractor: either a freshly built interactor or the error that stopped
     * resolution or detection.
     */
    interface InteractorCallback {
        void onInteractor(ApiService interactor);

        void error(ApiError apiError);
    }

    /**
     * Outcome of the license check that runInBackground starts. onReady lets the waiting operation
     * call its interactor, and error ends the operation with that reason.
     */
    interface ResultCallback {
        void onReady();

        void error(@NonNull ApiError apiError);
    }

    /**
     * Each static helper below completes one callback type with a fixed error and is passed as a
     * lambda to runOnMainThread. Callbacks with two error arguments get PCError(11) for a null
     * user, except sendSecurityEvent's PCError(37). Single-argument callbacks get ApiError(3).
     * Every empty device ID case gives ApiError(4).
     */
    private static void failStringCallback(StringCallback localSubmitCallback) {
        localSubmitCallback.error(new ApiError(4));
    }

    private static void failSessionCallback(SessionCallback localSubmitCallback) {
        localSubmitCallback.error(new PCError(11), null);
    }

    private static void failActionCallbackLater(ActionCallback parameter) {
        parameter.error(new ApiError(3));
    }

    private static void failActionCallback(ActionCallback parameter) {
        parameter.error(new ApiError(4));
    }

    private static void failEventCallback(EventCallback call) {
        call.error(null, new ApiError(4));
    }

    private static void failContextSuccessCallbackAlt(ContextSuccessCallback callback) {
        callback.error(null, new ApiError(4));
    }

    private static void failEventCallbackError(EventCallback call) {
        call.error(new PCError(11), null);
    }

    private static void failContextSuccessCallbackOnce(ContextSuccessCallback callback) {
        callback.error(new PCError(11), null);
    }

    private static void failContextSuccessCallbackAgain(ContextSuccessCallback callback) {
        callback.error(null, new ApiError(4));
    }

    private static void failContextSuccessCallbackUnsupported(ContextSuccessCallback callback) {
        callback.error(new PCError(37), null);
    }

    private static void failModelCallbackAgain(ModelCallback callback) {
        callback.error(new ApiError(4));
    }

    /**
     * Reply from requestCertificate for users below API 7: a new empty list instead of an error.
     */
    private static void returnEmptyList(ListCallback callback) {
        callback.onResults(new ArrayList<>());
    }

    private static void failModelCallback(ModelCallback callback) {
        callback.error(new ApiError(3));
    }

    private static void failListCallback(ListCallback callback) {
        callback.error(new ApiError(3));
    }

    private static void failTaskErrorCallback(TaskErrorCallback submitCallback) {
        submitCallback.error(new ApiError(3));
    }

    private static void failStatusCallback(TypedCallback callback) {
        callback.error(new ApiError(3));
    }

    private static void failStatusCallbackAgain(TypedCallback callback) {
        callback.error(new ApiError(4));
    }

    private static void failListResultCallback(ListResultCallback localCallback) {
        localCallback.error(new ApiError(3));
    }

    private static void failStringArrayCallback(StringArrayCallback submitCallback) {
        submitCallback.error(new ApiError(3));
    }

    private static void failContextSuccessCallback(ContextSuccessCallback callback) {
        callback.error(new PCError(11), null);
    }

    private static void failContextSuccessCallbackEnd(ContextSuccessCallback callback) {
        callback.error(null, new ApiError(4));
    }

    private static void failProgressCallback(ProgressCallback callback) {
        callback.error(new PCError(11), null);
    }

    /**
     * Reported when the transaction has nothing to upload or to return.
     */
    private static void failProgressCallbackNoData(ProgressCallback callback) {
        callback.error(new PCError(31), null);
    }

    /**
     * Used below API 3, where the transaction with its local binary is returned without an upload.
     */
    private static void returnTransaction(ProgressCallback callback, Transaction response) {
        callback.success(response);
    }

    private static void failSuccessCallback(SuccessCallback responseCallback) {
        responseCallback.error(new PCError(11), null);
    }

    private static void failSuccessCallbackNull(SuccessCallback responseCallback) {
        responseCallback.error(null, new ApiError(4));
    }

    private static void failContextSuccessCallbackLast(ContextSuccessCallback callback) {
        callback.error(null, new ApiError(4));
    }

    private static void failInteractorCallback(InteractorCallback localCallback) {
        localCallback.error(new ApiError(3));
    }

    private static void failContextSuccessCallbackFinal(ContextSuccessCallback callback) {
        callback.error(new PCError(11), null);
    }

    private static void failActionCallbackFinal(ActionCallback parameter) {
        parameter.error(new ApiError(4));
    }

    private static void failActionCallbackOnce(ActionCallback parameter) {
        parameter.error(new ApiError(3));
    }

    private static void failContextSuccessCallbackCode7(ContextSuccessCallback callback) {
        callback.error(null, new ApiError(7));
    }

    private static void failResultCallbackFinal(tech.brisavik.sdk.v5.utils.ResultCallback submitCallback) {
        submitCallback.error(new ApiError(4));
    }

    private static void failStringCallbackOnce(StringCallback callback) {
        callback.error(new ApiError(4));
    }

    /**
     * Overloads are chosen by the callback's static type. Callbacks with separate PCError and
     * ApiError arguments receive (null, apiError), and single-argument callbacks receive the
     * ApiError alone.
     */
    private static void deliverError(TaskErrorCallback submitCallback, ApiError error) {
        submitCallback.error(error);
    }

    private static void deliverError(ModelCallback callback, ApiError apiError) {
        callback.error(apiError);
    }

    private static void deliverError(ProgressCallback callback, ApiError apiError) {
        callback.error(null, apiError);
    }

    private static void deliverError(EventCallback events, ApiError apiError) {
        events.error(null, apiError);
    }

    private static void deliverError(ContextSuccessCallback callback, ApiError apiError) {
        callback.error(null, apiError);
    }

    private static void deliverError(SuccessCallback callback, ApiError apiError) {
        callback.error(null, apiError);
    }

    private static void deliverError(SessionCallback callback, ApiError apiError) {
        callback.error(null, apiError);
    }

    private static void deliverError(UserErrorCallback callback, ApiError apiError) {
        callback.error(null, apiError);
    }

    private static void deliverError(StringCallback callback, ApiError apiError) {
        callback.error(apiError);
    }

    private static void deliverError(TypedCallback callback, ApiError apiError) {
        callback.error(apiError);
    }

    private static void deliverError(ListCallback callback, ApiError apiError) {
        callback.error(apiError);
    }

    private static void deliverError(ListResultCallback callback, ApiError apiError) {
        callback.error(apiError);
    }

    private static void deliverError(StringArrayCallback callback, ApiError apiError) {
        callback.error(apiError);
    }

    private static void deliverError(StringArrayListener callback, ApiError apiError) {
        callback.error(apiError);
    }

    private static void deliverError(ActionCallback callback, ApiError apiError) {
        callback.error(apiError);
    }

    private static void deliverError(tech.brisavik.sdk.v5.utils.ResultCallback callback, ApiError apiError) {
        callback.error(apiError);
    }

    private static void failStringCallbackRetry(StringCallback submitCallback) {
        submitCallback.error(new ApiError(4));
    }

    private static void failActionCallbackAgain(ActionCallback parameter) {
        parameter.error(new ApiError(3));
    }

    private static void failActionCallbackRetry(ActionCallback parameter) {
        parameter.error(new ApiError(4));
    }

    private static void failSessionCallbackAgain(SessionCallback localSubmitCallback) {
        localSubmitCallback.error(null, new ApiError(4));
    }

    private static void failStringCallbackLater(StringCallback submitCallback) {
        submitCallback.error(new ApiError(4));
    }

    private static void failProgressCallbackAgain(ProgressCallback callback) {
        callback.error(null, new ApiError(4));
    }

    private static void failListCallbackAgain(ListCallback callback) {
        callback.error(new ApiError(4));
    }

    private static void failListResultCallbackAgain(ListResultCallback localCallback) {
        localCallback.error(new ApiError(4));
    }

    private static void failStringArrayCallbackAgain(StringArrayCallback submitCallback) {
        submitCallback.error(new ApiError(4));
    }

    private static void failStringArrayListener(StringArrayListener callback) {
        callback.error(new ApiError(3));
    }

    private static void failStringArrayListenerAlt(StringArrayListener callback) {
        callback.error(new ApiError(4));
    }

    private static void failTaskErrorCallbackAgain(TaskErrorCallback submitCallback) {
        submitCallback.error(new ApiError(4));
    }

}
