/*
 * Runs a login confirmation for one of the keys listed in a Login received through the intent.
 * With one eligible key it starts at once; with several it posts a choice state and waits for
 * loginWithSpecifiedUser. The transaction is fetched on a background thread; an empty payload is
 * confirmed without being shown, otherwise the screen shows it and the user confirms or declines.
 * Both choices pass through checkHandle, and on success the link in the transaction's raw text is
 * followed and the screen finishes.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.AppEvent;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.models.OperationType;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.TextTools;

import tech.brisavik.sdk.core.Login;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PayTask;
import tech.brisavik.sdk.core.RegularKeysProcessor;
import tech.brisavik.sdk.core.Transaction;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.CallbackUtils;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.SimpleTaskCallback;

public class LoginViewModel extends AbstractViewModelWithUser {

    public static final int READY_TO_CHOOSE_USER_TO_LOGIN = 1;
    public static final int READY_TO_START_LOGGING_IN = 2;
    public static final int READY_TO_SHOW_TRANSACTION = 3;

    /**
     * Read from the intent; fetching, confirming and declining all call methods on this object.
     */
    private Login mLoginInfo;

    private Transaction mLoginTransaction;

    /**
     * A copy of the login's session list, returned as-is by getUsersToLogin.
     */
    private ArrayList<PCUser> mUsersToLogin;

    /**
     * Remembers the last chosen action so retryProcessLoginTransaction can repeat it; while it is
     * null a retry does nothing.
     */
    private OperationType mOperationType;

    @Override
    public boolean initialize(Intent intent) {
        // A missing extra or an empty session list ends in the catch block, so initialize returns
        // false. One session starts logging in at once, while three post
        // READY_TO_CHOOSE_USER_TO_LOGIN.
        if (super.initialize(intent)) {
            try {
                mLoginInfo = (Login) intent.getSerializableExtra("data_login_info");
                i("Received login info from the intent: " + mLoginInfo);
                List<PCUser> users = mLoginInfo.getSessions();
                i("Found " + users.size() + " eligible users for logging in");
                mUsersToLogin = new ArrayList<>(users);
                if (mUsersToLogin.size() == 0) {
                    throw new Exception("Unexpected empty list of PCUsers eligible for logging in");
                } else if (mUsersToLogin.size() == 1) {
                    loginWithSpecifiedUser(mUsersToLogin.get(0));
                } else {
                    postState(READY_TO_CHOOSE_USER_TO_LOGIN);
                }
                return true;
            } catch (Exception e) {
                e("Caught exception while initialization", e);
            }
        }
        return false;
    }

    /**
     * The key is picked from the login's sessions, not supplied with the intent.
     */
    @Override
    protected boolean userMustBeSpecifiedAtInitialization() {
        return false;
    }

    /**
     * The state is posted before the thread starts; mUser and mProtectionMethod are set on the
     * background thread.
     */
    public void loginWithSpecifiedUser(PCUser user) {
        ms("loginWithSpecifiedUser(" + user + ')');
        postState(READY_TO_START_LOGGING_IN);
        Thread t = new Thread(() -> {
            postLiveProcessOrFinish(getString(R.string.login_label_progress, TextTools.name(user)), null);
            this.mUser = user;
            mProtectionMethod = SharedData.getInstance().getProtectionMethodForUser(mUser);
            mLoginInfo.processTransaction(mUser, new Login.TransactionCallback() {
                @Override
                public void success(Transaction result) {
                    mLoginTransaction = result;
                    // A null or empty payload is confirmed at once with the progress still
                    // showing.
                    if (mLoginTransaction.getPayload() == null || mLoginTransaction.getPayload().isEmpty()) {
                        confirmLoginTransaction();
                    } else {
                        notifyLiveProcessFinished();
                        postState(READY_TO_SHOW_TRANSACTION);
                    }
                }

                @Override
                public void error(PCError pcError, ApiError apiError) {
                    // Try again reruns the whole flow for the same key.
                    postExtendedError(new ExtendedInfo()
                            .setTitle(getString(R.string.login_error_failure, TextTools.name(mUser)))
                            .setDescription(TextTools.getErrorText(pcError == null ? apiError : pcError))
                            .setActionText(getString(R.string.common_action_try_again))
                            .setAction(() -> loginWithSpecifiedUser(mUser)));
                }
            });
        });
        t.start();
    }

    /**
     * Makes the private submitLoginConfirmation callable from outside the class.
     */
    public static void runConfirmLoginTransaction(LoginViewModel viewModel) {
        viewModel.submitLoginConfirmation();
    }

    private void submitLoginConfirmation() {
        // On success a message stays up for 1500 before the link is followed and the screen
        // finishes. The error shown depends on how the user got here: a shown transaction gets a
        // dismissible error, while an auto-confirmed one gets a retry that runs
        // confirmLoginTransaction again.
        mLoginInfo.submitOperation(RegularKeysProcessor.getInstance(), new SimpleTaskCallback() {
            @Override
            public void success() {
                notifyLiveProcessFinished(getString(R.string.login_message_confirmation_success), 1500,
                        () -> {
                            tryForwardToLink(mLoginTransaction.getRawText());
                            postAppEvent(AppEvent.ScreenFinished);
                        });
            }

            @Override
            public void error(SdkError error) {
                notifyLiveProcessFinished();
                if (mState.getValue() != null && mState.getValue() == READY_TO_SHOW_TRANSACTION) {
                    postDispensableError(error, null);
                } else {
                    postExtendedError(new ExtendedInfo()
                            .setTitle(getString(R.string.login_error_failure, TextTools.name(mUser)))
                            .setDescription(TextTools.getErrorText(error))
                            .setActionText(getString(R.string.common_action_try_again))
                            .setAction(() -> confirmLoginTransaction()));
                }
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

    public static void runDeclineLoginTransaction(LoginViewModel viewModel) {
        viewModel.submitLoginDecline();
    }

    private void submitLoginDecline() {
        // Unlike confirmation, the link is followed before the success message, and a failure
        // always gives a dismissible error.
        mLoginInfo.submitBatch(RegularKeysProcessor.getInstance(), new SimpleTaskCallback() {
            @Override
            public void success() {
                tryForwardToLink(mLoginTransaction.getRawText());
                notifyLiveProcessFinished(getString(R.string.login_message_declination_success), 1500,
                        () -> postAppEvent(AppEvent.ScreenFinished));
            }

            @Override
            public void error(SdkError error) {
                notifyLiveProcessFinished();
                postDispensableError(error, null);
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
     * Confirmation passes a LoginRefreshCallback to checkHandle, while declining passes a
     * LoginHandleCallback.
     */
    public void confirmLoginTransaction() {
        mOperationType = OperationType.OPERATION_TYPE_CONFIRM;
        checkHandle(new LoginRefreshCallback(this));
    }

    public void declineLoginTransaction() {
        mOperationType = OperationType.OPERATION_TYPE_DECLINE;
        checkHandle(new LoginHandleCallback(this));
    }

    public void retryProcessLoginTransaction() {
        i("Processing login transaction, action = " + mOperationType);
        if (mOperationType == OperationType.OPERATION_TYPE_CONFIRM) {
            confirmLoginTransaction();
        } else if (mOperationType == OperationType.OPERATION_TYPE_DECLINE) {
            declineLoginTransaction();
        }
    }

    public Transaction getLoginTransaction() {
        return mLoginTransaction;
    }

    public ArrayList<PCUser> getUsersToLogin() {
        return mUsersToLogin;
    }
}
