/*
 * Holds one QR-driven login session and carries it from parsing to a signed or declined
 * transaction. The static login method parses the QR JSON into a new instance and reports it
 * through a LoginCallback. processTransaction then binds a user, fetches the transaction from the
 * backend through a chain of nested callbacks and fills it with the decoded pulp. submitOperation
 * or submitBatch finally signs or declines that transaction. The session and transaction fields
 * are shared state set along this path, so processTransaction must succeed before either submit
 * method can pass validation.
 */
package tech.brisavik.sdk.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.CallbackUtils;
import tech.brisavik.sdk.v5.utils.KeyOperationListener;
import tech.brisavik.sdk.v5.utils.ListResultCallback;
import tech.brisavik.sdk.v5.utils.NextProgressListener;
import tech.brisavik.sdk.v5.utils.NextResultListener;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.ProgressCallback;
import tech.brisavik.sdk.v5.utils.ProgressUtils;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.SimpleTaskCallback;
import tech.brisavik.sdk.v5.utils.TaskCallback;

/**
 * This class is a container for login session data parsed from a QR code
 */
public class Login implements Serializable {
    /**
     * Base64-encoded binary data of transaction (parameter "pulp" from QR code)
     */
    private String pulp;
    /**
     * Session id (parameter "sid" from QR code)
     */
    private String sessionId; // sid
    /**
     * System id (parameter "sysId" from QR code)
     */
    private String systemId; // sysId
    /**
     * Backend URL of the login session (parameter "loqUrl" from QR code)
     */
    private String loqUrl; // loqUrl
    /**
     * Time in ms when the login session expires (based on "expires" parameter from QR code)
     */
    private long expirationTimeMillis;
    /**
     * The user chosen in processTransaction; it is null until then, and validate rejects it unless
     * its public id matches systemId, ignoring case.
     */
    private PCUser session;
    /**
     * Set by the backend callbacks in processTransaction; the submit methods refuse to run while
     * it is null.
     */
    private Transaction transaction;

    /**
     * Instances come only from login, which fills every field from the QR JSON.
     */
    private Login() {
    }

    /**
     * Returns 0 when the login may proceed, otherwise the PCError code to report: 30 when no user
     * is bound or its public id differs from systemId, 29 when a transaction is required but not
     * loaded, and 27 when no transaction is required and the expiry has passed. Expiry is checked
     * only when isTransactionNeeded is false, so the submit methods do not recheck it.
     */
    private int validate(boolean isTransactionNeeded) {
        if (session == null || !session.getPublicId().equalsIgnoreCase(systemId)) {
            return 30;
        }

        if (isTransactionNeeded && transaction == null) return 29;
        else if (!isTransactionNeeded && expirationTimeMillis < SyncTimeUtils.controller.getCorrectedTimeMillis())
            return 27;
        return 0;
    }

    /**
     * Parses login session data provided by QR code.
     * @param qrText Raw value to decode
     * @param cb     To be notified about the parsed login or an error
     */
    public static void login(String qrText, Login.LoginCallback cb) {
        // Any failure below, such as text that is not JSON or a non-numeric expires value, is
        // caught and reported as error 28.
        try {
            final JSONObject jsonObject = new JSONObject(qrText);
            // Pre-validation of required fields in JSON
            if (!jsonObject.has("sid") || !jsonObject.has("expires") || !jsonObject.has("sysId")
                    || !jsonObject.has("loqUrl") || !jsonObject.has("pulp")) {
                PayControlSdk.runOnMainThread(() -> cb.error(new PCError(28)));
                return;
            }
            // Pre-validation of expiration time in JSON
            if (jsonObject.getLong("expires") < SyncTimeUtils.controller.getCorrectedTimeMillis() / 1000L) {
                PayControlSdk.runOnMainThread(() -> cb.error(new PCError(27)));
                return;
            }

            // Pre-validation of system ID
            final String sysId = jsonObject.getString("sysId");
            // Counts local users whose public id equals sysId, ignoring case; zero matches means
            // no account on this device can serve the login, and error 26 is returned.
            int c = 0;
            List<PCUser> users = PCUsersManager.getAllUsers();
            Iterator<PCUser> iterator = users.iterator();
            while (iterator.hasNext()) {
                PCUser us = iterator.next();
                if (us.publicId.equalsIgnoreCase(sysId)) c++;
            }

            if (c == 0) {
                PayControlSdk.runOnMainThread(() -> cb.error(new PCError(26)));
                return;
            }

            final Login login = new Login();
            login.sessionId = jsonObject.getString("sid");
            login.systemId = jsonObject.getString("sysId");
            login.loqUrl = jsonObject.getString("loqUrl");
            login.pulp = jsonObject.getString("pulp");
            // Stored in milliseconds so validate can compare it directly with the corrected clock.
            login.expirationTimeMillis = jsonObject.getLong("expires") * 1000L;
            // Both stay null until processTransaction binds a user and loads a transaction.
            login.session = null;
            login.transaction = null;

            // Every callback from this method, including the early error returns above, is posted
            // to the main thread.
            PayControlSdk.runOnMainThread(() -> cb.success(login));
        } catch (Exception e) {
            PcLogger.error("PCLogin", e.getMessage(), e);
            PayControlSdk.runOnMainThread(() -> cb.error(new PCError(28)));
        }
    }

    /**
     * Gets users whose system ID matches this login
     * @return List of users
     */
    public List<PCUser> getSessions() {
        // Matches on publicId ignoring case, as login does; returns a new list, which is empty
        // when no user matches.
        List<PCUser> all = PCUsersManager.getAllUsers();
        List<PCUser> filtered = new ArrayList<>();
        for (PCUser user : all) {
            if (user.publicId.equalsIgnoreCase(systemId)) filtered.add(user);
        }
        return filtered;
    }

    /**
     * Detects transaction data type based on its payload and copies pulp (as binary data of transaction) from
     * Base64 string
     */
    protected void fillTransaction() {
        // Precondition: transaction is non-null. A missing or empty payload means the data is
        // purely binary; otherwise text and binary are combined.
        if (transaction.payload == null || transaction.payload.isEmpty()) {
            transaction.dataType = Transaction.DataType.Binary;
        } else {
            transaction.dataType = Transaction.DataType.Combined;
        }
        // pulp is Base64-decoded and appended after any bytes already in the transaction's binary
        // file.
        transaction.appendBinary(CodecUtils.base64Decode(pulp));
        transaction.mode = Transaction.Mode.Online;
    }

    protected String getLoqUrl() {
        return loqUrl;
    }

    protected String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        // Leaves out pulp and the bound user.
        return "PCLogin{" +
                "sessionId='" + sessionId + '\'' +
                ", systemId='" + systemId + '\'' +
                ", loqUrl='" + loqUrl + '\'' +
                ", expirationTimeMillis=" + expirationTimeMillis +
                '}';
    }

    /**
     * Signs and submits the transaction of this login for the selected user
     *
     * @param sop         Listener handling the key operation
     * @param callback    To be notified about success or errors of task
     */
    public void submitOperation(final KeyOperationListener sop, final SimpleTaskCallback callback) {
        // Requires a bound, matching user and a loaded transaction; expiry is not checked here.
        int errorCode = validate(true);
        switch (errorCode) {
            case 0:
                break;
            default:
                PayControlSdk.runOnMainThread(() -> callback.error(new PCError(errorCode)));
                return;
        }


        // Signs a one-element list. The listener maps a null data block in the result to success
        // and any non-null data block to an error.
        TransactionsManager.signTransactions(session, Collections.singletonList(
                transaction), sop, null, null, new NextResultListener() {
            @Override
            public void onNextResult(final CallbackHolder holder) {
                if (holder.getDataBlock() == null) {
                    PayControlSdk.runOnMainThread(callback::success);
                } else {
                    PayControlSdk.runOnMainThread(() -> callback.error(holder.dataBlock));
                }
            }

            @Override
            public void error(SdkError errors) {
                PayControlSdk.runOnMainThread(() -> callback.error(errors));
            }
        });
    }

    /**
     * Declines the transaction of this login for the selected user
     *
     * @param sop         Listener handling the key operation
     * @param callback    To be notified about success or errors of task
     */
    public void submitBatch(final KeyOperationListener sop, final SimpleTaskCallback callback) {
        // Same gate as submitOperation: a non-zero validation code is reported and nothing is
        // declined.
        int errorCode = validate(true);
        switch (errorCode) {
            case 0:
                break;
            default:
                PayControlSdk.runOnMainThread(() -> callback.error(new PCError(errorCode)));
                return;
        }

        // Declines the loaded transaction for the bound user; a null data block in the declination
        // result means success.
        TransactionsManager.decline(session, Collections.singletonList(transaction), sop,
                new NextProgressListener() {
                    @Override
                    public void onNextResult(final DeclinationResult result) {
                        if (result.getDataBlock() == null) {
                            PayControlSdk.runOnMainThread(callback::success);
                        } else {
                            PayControlSdk.runOnMainThread(() -> callback.error(result.dataBlock));
                        }
                    }

                    @Override
                    public void error(SdkError errors) {
                        PayControlSdk.runOnMainThread(() -> callback.error(errors));
                    }
                });
    }

    /**
     * Loads the transaction of this login for the given user
     *
     * @param session Account to get transaction data
     * @param callback To be notified about the transaction or errors
     */
    public void processTransaction(final PCUser session, final Login.TransactionCallback callback) {
        // The user is stored before validation so that validate checks this user; it stays stored
        // even when validation then fails.
        this.session = session;
        int err;
        // Validation runs without requiring a transaction, so here only the public id match and
        // the expiry can fail.
        if ((err = validate(false)) != 0) {
            PayControlSdk.runOnMainThread(() -> callback.error(new PCError(err), null));
            return;
        }

        // The steps run in order through nested callbacks. The interactor is resolved for the
        // user, settings are loaded for this login, and the transaction is fetched using the
        // returned data. When the transaction has data, its details are fetched before it is
        // filled with pulp.
        PayControlSdk.getInstance().eventSender.resolveInteractor(session, new InteractionManager.InteractorCallback() {
            @Override
            public void onInteractor(ApiService task) {
                task.loadSettings(Login.this, new Login.DataCallback() {
                    @Override
                    public void onData(String data) {
                        TransactionsManager.getTransaction(session, data, new ListResultCallback() {
                            @Override
                            public void success(final Transaction value) {
                                // Stored right away so the object is kept even if the detail
                                // request below fails.
                                Login.this.transaction = value;
                                // hasData is true when the transaction has a non-empty binary file
                                // or encoded data; only then is the extra detail request made.
                                if (value.hasData()) {
                                    TransactionsManager.getTransactionInfo(session, value, new ProgressCallback() {
                                        @Override
                                        public void success(final Transaction value) {
                                            // Replaces the first result with the detailed one and
                                            // then fills it, so the callback receives the filled
                                            // object.
                                            Login.this.transaction = value;
                                            Login.this.fillTransaction();
                                            PayControlSdk.runOnMainThread(() -> callback.success(value));
                                        }

                                        @Override
                                        public void error(PCError error, ApiError apiError) {
                                            PayControlSdk.runOnMainThread(() -> callback.error(error, apiError));
                                        }

                                        @Override
                                        public void onProgressChanged(int progress, int max) {
                                            ProgressUtils.notifyProgress(this, progress, max);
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
                                } else {
                                    // Without data, the fetched transaction is filled and returned
                                    // as it is.
                                    Login.this.fillTransaction();
                                    PayControlSdk.runOnMainThread(() -> callback.success(value));
                                }
                            }

                            @Override
                            public void error(ApiError apiError) {
                                // Errors from the API layer carry no PCError, so the first
                                // argument is null.
                                PayControlSdk.runOnMainThread(() -> callback.error(null, apiError));
                            }

                            @Override
                            public void onTaskCancelled() {
                                CallbackUtils.bindCallback(this);
                            }

                            @Override
                            public void onTaskCreated(PayTask task) {
                                CallbackUtils.bindTaskCallback(this, task);
                            }
                        });
                    }

                    @Override
                    public void error(PCError error, ApiError apiError) {
                        PayControlSdk.runOnMainThread(() -> callback.error(error, apiError));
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

            @Override
            public void error(ApiError apiError) {
                PayControlSdk.runOnMainThread(() -> callback.error(null, apiError));
            }
        });
    }

    protected PCUser getSession() {
        return session;
    }

    /**
     * Receives the settings data that processTransaction passes on to fetch the transaction.
     */
    interface DataCallback extends TaskCallback {
        void onData(String data);

        void error(PCError error, ApiError apiError);
    }

    public interface LoginCallback {
        void success(Login result);

        void error(PCError error);
    }

    public interface TransactionCallback {
        void success(Transaction result);

        void error(PCError error, ApiError apiError);
    }

}
