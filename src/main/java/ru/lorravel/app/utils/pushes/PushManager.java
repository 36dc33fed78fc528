/*
 * Turns incoming push data into user notifications and keeps push tokens up to date. handleMessage
 * logs the payload, initialises the SDK if needed, then dispatches on the "type" key. Payment
 * types look up a user by "userid", then fetch the last listed transaction and, for API version 4
 * or higher, the last listed operation. The KYC type fetches the status of each session matching
 * "session_id". Every result is passed to NotificationsManager, while onNewToken stores a changed
 * token per device type in SharedData and registers it with the application.
 */
package ru.lorravel.app.utils.pushes;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.mvvm.repository.PCSDKWrapper;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.SslPinning;
import ru.lorravel.app.utils.interfaces.Logger;

import tech.brisavik.kyc.KYCError;
import tech.brisavik.kyc.KYCManager;
import tech.brisavik.kyc.KYCSession;
import tech.brisavik.sdk.core.DeviceType;
import tech.brisavik.sdk.core.Operation;
import tech.brisavik.sdk.core.OperationsManager;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.core.PayControlSdk;
import tech.brisavik.sdk.core.Transaction;
import tech.brisavik.sdk.core.TransactionsManager;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.StringArrayCallback;
import tech.brisavik.sdk.v5.utils.StringArrayListener;
import tech.brisavik.sdk.v5.utils.ListResultCallback;
import tech.brisavik.sdk.v5.utils.TypedCallback;

public class PushManager implements Logger {

    /**
     * Does nothing further when the app is blocked. Otherwise it asks KYCManager for the session
     * status asynchronously, and each successful answer produces a notification.
     */
    private void processKYCPush(final KYCSession session) {
        i("Handles push for KYC session with id " + session.getSessionId());
        if (PayControlApplication.getInstance() != null && PayControlApplication.getInstance().isBlocked()) {
            e("App is blocked");
        } else {
            KYCManager.getSessionStatus(session, new KYCManager.SessionStatusCallback() {
                @Override
                public void error(KYCError kycError) {
                    e(kycError);
                }

                @Override
                public void success(KYCSession kycSession, KYCSession.ExtendedSessionStatus extendedSessionStatus) {
                    i("Got session status: " + extendedSessionStatus.getSessionStatus());
                    // Detailed session info is logged only for a failed analysis, and the
                    // notification below is still sent for every status.
                    if (kycSession.getStatus() == KYCSession.SessionStatus.ANALYSIS_FAILED) {
                        PCSDKWrapper.getInstance().logDetailedKYCSessionInfo(kycSession, extendedSessionStatus);
                    }
                    NotificationsManager.getInstance().notifyKYCSessionStatusChanged(kycSession, extendedSessionStatus);
                }
            });
        }
    }
    private void processRegularPush(final PCUser user) {
        i("Processing regular push for key " + user.getName());
        i("Loading list of transactions for " + user.getName());

        if (PayControlApplication.getInstance() != null && PayControlApplication.getInstance().isBlocked()) {
            e("App is blocked");
        } else {
            // The transaction request runs inside the SSL check callback, so it starts only after
            // the check finishes. A check error is only logged and does not stop the requests.
            SslPinning.checkConfiguration(user, e -> {
                if (e != null) {
                    e("Failed to check SSL config for " + user.getName() + ": " + e);
                }
                TransactionsManager.getTransactionList(user, new StringArrayListener() {
                    @Override
                    public void success(final String[] transactionIds) {
                        i("Got list of transactions: " + Arrays.toString(transactionIds));

                        // An empty list produces no notification and leaves the SDK login
                        // untouched.
                        if (transactionIds.length > 0) {
                            // The login is set with the user alone before the fetch, then replaced
                            // with user plus transaction once the fetch succeeds.
                            SharedData.getInstance().setLoginForGIBMobileSdk(user);
                            // Only the last id is fetched, but the notification carries the full
                            // count: with three ids, ids[2] is loaded and 3 is reported.
                            TransactionsManager.getTransaction(user, transactionIds[transactionIds.length - 1], new ListResultCallback() {
                                @Override
                                public void error(ApiError apiError) {
                                    e(apiError);
                                    // A failed fetch still notifies, passing a null transaction
                                    // with the count, so pending items are announced even without
                                    // details.
                                    NotificationsManager.getInstance().notifyNewTransaction(user, null, transactionIds.length);
                                }

                                @Override
                                public void success(Transaction t) {
                                    SharedData.getInstance().setLoginForGIBMobileSdk(user, t);
                                    NotificationsManager.getInstance().notifyNewTransaction(user, t, transactionIds.length);
                                }
                            });
                        }
                    }

                    @Override
                    public void error(ApiError apiError) {
                        e(apiError);
                    }
                });
                // Operations are loaded only when the user's API version is 4 or more. They load on
                // a separate thread, so they can run alongside the transaction request.
                if (user.getApiVersion() >= 0x4) {
                    new Thread(() -> {
                        i("Loading list of operations for " + user.getName());
                        // Uses the same pattern as transactions: an empty list is ignored, the
                        // last id is fetched, and the full count is reported even when that fetch
                        // fails.
                        OperationsManager.getOperationsList(user, new StringArrayCallback() {
                            @Override
                            public void success(final String[] operationIds) {
                                i("Got list of operations: " + Arrays.toString(operationIds));

                                if (operationIds.length > 0) {
                                    OperationsManager.getOperation(user, operationIds[operationIds.length - 1], new TypedCallback() {
                                        @Override
                                        public void error(ApiError apiError) {
                                            e(apiError);
                                            NotificationsManager.getInstance().notifyNewOperation(user, null, operationIds.length);
                                        }

                                        @Override
                                        public void success(Operation operation) {
                                            NotificationsManager.getInstance().notifyNewOperation(user, operation, operationIds.length);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void error(ApiError apiError) {
                                e(apiError);
                            }
                        });
                    }).start();
                }
            });
        }
    }
    /**
     * Entry point for a received push payload. A missing application instance or null data stops
     * processing after a log line; otherwise every key/value pair is logged before dispatch.
     */
    public void handleMessage(Map<String, String> data) {
        ms("handleMessage()");
        if (PayControlApplication.getInstance() == null) {
            e("Application instance not available");
        } else if (data == null) {
            i("No data in message");
        } else {
            for (String k : data.keySet()) {
                i("data[" + k + "] = " + data.get(k));
            }

            // The SDK must be initialised before the user and session lookups below, because they
            // go through PCUsersManager and KYCManager.
            if (!PayControlSdk.isInitialized()) {
                w("PCSDK is not initialized");
                PayControlApplication.getInstance().initialisePCSDK();
            }

            if (!data.isEmpty() && data.containsKey("type")) {
                String type = data.get("type");
                // The four payment types are matched ignoring case, whereas the KYC type below
                // needs an exact, case-sensitive match.
                if (type != null && (type.equalsIgnoreCase("payconfirm") ||
                        type.equalsIgnoreCase("paycontrol") ||
                        type.equalsIgnoreCase("paycontrol_v2") ||
                        type.equalsIgnoreCase("payconfirm_v2")
                )
                ) {
                    if (data.containsKey("userid")) {
                        String userId = data.get("userid");
                        if (userId != null) {
                            // A push for a user name that is not registered on the device is
                            // dropped silently.
                            PCUser user = PCUsersManager.findUserByName(userId);
                            if (user != null)
                                processRegularPush(user);
                        }
                    }
                } else if (type != null && type.equals("pc_kyc_status_v1")) {
                    if (data.containsKey("session_id")) {
                        String sessionId = data.get("session_id");
                        if (sessionId != null) {
                            List<KYCSession> kycSessions = KYCManager.listSessions();
                            // Every stored session with a matching id is processed, so duplicate
                            // ids would each trigger their own status request.
                            for (KYCSession kycSession : kycSessions) {
                                if (sessionId.equals(kycSession.getSessionId()))
                                    processKYCPush(kycSession);
                            }
                        }
                    }
                }
            }
        }

    }
    /**
     * Each Logger override below only forwards to the interface default with the same arguments.
     */
    @Override
    public String tag() {
        return Logger.super.tag();
    }

    @Override
    public void ms(String s) {
        Logger.super.ms(s);
    }

    @Override
    public void mf(String s) {
        Logger.super.mf(s);
    }

    @Override
    public void v(String s) {
        Logger.super.v(s);
    }

    @Override
    public void d(String s) {
        Logger.super.d(s);
    }

    @Override
    public void i(String s) {
        Logger.super.i(s);
    }

    @Override
    public void w(String s) {
        Logger.super.w(s);
    }

    @Override
    public void w(String s, Throwable throwable) {
        Logger.super.w(s, throwable);
    }

    @Override
    public void e(String s) {
        Logger.super.e(s);
    }

    @Override
    public void e(String message, Throwable tr) {
        Logger.super.e(message, tr);
    }

    @Override
    public void e(SdkError error) {
        Logger.super.e(error);
    }

    /**
     * A null token, or a missing application instance, means nothing is stored or registered. A
     * token is saved and registered only when it differs from the one stored for its type, so
     * repeated delivery of the same token causes no re-registration.
     */
    public void onNewToken(final String token, DeviceType type) {
        ms("onNewToken(" + token + ")");
        if (token != null) {
            if (PayControlApplication.getInstance() != null) {
                i("App is running, checking if push token needs updating" + "type: " + type);
                // Edna and HMS tokens are checked against their own stored values.
                if (type == DeviceType.Edna) {
                    if (!token.equals(SharedData.getInstance().getEdnaPushToken())) {
                        SharedData.getInstance().setEdnaPushToken(token);
                        PayControlApplication.getInstance().registerPushToken(token, DeviceType.Edna);
                    }
                } else if (type == DeviceType.HMS) {
                    if (!token.equals(SharedData.getInstance().getHMSPushToken())) {
                        SharedData.getInstance().setHMSPushToken(token);
                        PayControlApplication.getInstance().registerPushToken(token, DeviceType.HMS);
                    }
                } else if (!token.equals(SharedData.getInstance().getFirebasePushToken())) {
                    // The token is saved before registration, so the next call with the same token
                    // is treated as unchanged even if registration fails.
                    SharedData.getInstance().setFirebasePushToken(token);
                    PayControlApplication.getInstance().registerPushToken(token, DeviceType.Firebase);
                }
            }
        }
    }
}
