/*
 * Drives a screen that shows one transaction, or a list of them, and confirms or declines it
 * through TransactionsManager. initialize takes the transaction from shared data, from a
 * processing-error entry or from the server, and downloadBinaryDataIfNeededAndProceed fetches any
 * attachment before posting TRANSACTION_LOADED. processTransaction checks the user's handle on a
 * new thread and then signs or declines. A success passes through key renewal to
 * finishWithSuccess, which moves to the next list entry or finishes the screen. processError asks
 * for the password again, shows an offline code or posts the error, and a main-looper
 * CountDownTimer publishes the code's remaining validity to mValidityPeriod until
 * OFFLINE_CODE_EXPIRED.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.AppEvent;
import ru.lorravel.app.mvvm.models.CodeSettings;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.models.OperationType;
import ru.lorravel.app.mvvm.models.TransactionProcessingError;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.AppExtraUtils;
import ru.lorravel.app.utils.KeysRenewal;
import ru.lorravel.app.utils.TextTools;

import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.ByteCallback;
import tech.brisavik.sdk.core.DeclineInfo;
import tech.brisavik.sdk.core.RegularKeysProcessor;
import tech.brisavik.sdk.core.PayTask;
import tech.brisavik.sdk.core.Transaction;
import tech.brisavik.sdk.core.TransactionsManager;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.CallbackUtils;
import tech.brisavik.sdk.v5.utils.ProgressCallback;
import tech.brisavik.sdk.v5.utils.ListResultCallback;
import tech.brisavik.sdk.v5.utils.StringArrayListener;
import tech.brisavik.sdk.v5.utils.NextProgressListener;
import tech.brisavik.sdk.v5.utils.ApiError;

public class TransactionViewModel extends AbstractViewModelWithUser {

    /**
     * Values passed to postState. This one follows the transaction and any attachment becoming
     * available.
     */
    public static final int TRANSACTION_LOADED = 1;
    /**
     * Posted after showOfflineCodeInternal runs, even when getCodeSettings() is null.
     */
    public static final int OFFLINE_CODE_IS_READY = 2;
    /**
     * Posted by the timer once the remaining validity drops below zero.
     */
    public static final int OFFLINE_CODE_EXPIRED = 3;

    /**
     * Read once through isFromNotification, which clears it.
     */
    private boolean mIsFromNotification;
    /**
     * Size of the list at initialize. finishWithSuccess does not lower it, so the displayed order
     * counts against the original size.
     */
    private int mNumberOfTransactions = 0;
    /**
     * 1-based position of mTransaction in mTransactionList; stays 0 when there is no list or no
     * entry with the same getId().
     */
    private int mCurrentTransactionOrder = 0;
    /**
     * List taken from SharedData. finishWithSuccess removes processed entries from this same list
     * object.
     */
    private List<Transaction> mTransactionList;

    private Transaction mTransaction;
    /**
     * Set by processTransaction, setOperationType and initialize. processSuccess clears it so that
     * retryTransaction does nothing after a success.
     */
    private OperationType mOperationType = null;
    /**
     * The error from the failed processing-error entry or from the last processError. It is passed
     * to CodeSettings when it is an ApiError.
     */
    private SdkError mError = null;
    /**
     * True only for processing-error entries. In that case showOfflineCodeInternal computes the
     * offline payload itself instead of using one kept by processError.
     */
    private boolean mIsWithError = false;
    private boolean mIsWithOfflineMode = false;


    /**
     * Offline payload for confirm, kept from a failed sign result or computed by confirmOffline.
     */
    private ByteCallback mConfirmation = null;
    /**
     * Offline payload for decline, kept from a failed decline result or computed by
     * declineOffline.
     */
    private DeclineInfo mDeclination = null;
    private CodeSettings mCodeSettings = null;
    /**
     * Wall-clock milliseconds at which the code became valid. onTick measures elapsed time from
     * it.
     */
    private long mStartTime = 0;
    /**
     * Compared against whole elapsed seconds in onTick, so it is handled as a number of seconds.
     */
    private long mCodeExpirationTime = 0;
    /**
     * At most one timer runs, because startTimer cancels the previous one before creating another.
     */
    private CountDownTimer mTimer;

    /**
     * Created lazily by getValidityPeriod, so the onTick posts and the observers share one
     * instance.
     */
    MutableLiveData<String> mValidityPeriod;

    /**
     * Takes the transaction from shared data, then from the processing-error list, else loads the
     * first one from the server. Returns false on any exception, including a processing-error
     * transaction whose getSystemId() does not match mUser.getUserId().
     */
    @Override
    public boolean initialize(Intent intent) {
        // If the base initialization fails, no transaction state is loaded.
        if (!super.initialize(intent)) {
            return false;
        }
        try {
            mTransaction = SharedData.getInstance().getCurrentTransaction();
            if (mTransaction != null) {
                d("Found transaction in shared data: " + mTransaction);
                // The list can be null. In that case the order and count stay 0 and
                // finishWithSuccess closes the screen after one transaction.
                mTransactionList = SharedData.getInstance().getCurrentTransactionList();
                mIsFromNotification = intent.getBooleanExtra("data_is_from_notification", false);
                // Can be null. For a shared-data transaction the operation is then chosen later
                // through processTransaction or setOperationType.
                mOperationType = (OperationType) intent.getSerializableExtra("data_operation_type");

                // The match on getId() stops at the first hit; e.g. a match on the third element
                // gives order 3.
                if (mTransactionList != null) {
                    mNumberOfTransactions = mTransactionList.size();
                    int index = 0;
                    for (Transaction transaction : mTransactionList) {
                        index++;
                        if (transaction.getId().equals(mTransaction.getId())) {
                            mCurrentTransactionOrder = index;
                            break;
                        }
                    }
                }
                // Called only after the list order has been found, so TRANSACTION_LOADED observers
                // see the correct count and order.
                downloadBinaryDataIfNeededAndProceed();
            } else {
                TransactionProcessingError transactionProcessingError =
                        SharedData.getInstance().getCurrentTransactionProcessingError();
                if (transactionProcessingError != null) {
                    d("Transaction is available from list of processing errors");
                    transactionProcessingError = SharedData.getInstance().getCurrentTransactionProcessingError();
                    mTransaction = transactionProcessingError.getTransaction();
                    // Rejects the entry unless getSystemId() matches mUser.getUserId() ignoring
                    // case; the exception makes initialize return false.
                    if (mTransaction == null || !mTransaction.getSystemId().equalsIgnoreCase(mUser.getUserId())) {
                        throw new Exception("The transaction from list of processing errors"
                                + " is either null or for another user");
                    }
                    // No server call is made here: the stored error is reused for the offline-code
                    // decision and for display.
                    mError = transactionProcessingError.getError();
                    mIsWithError = true;
                    mOperationType = (OperationType) intent.getSerializableExtra("data_operation_type");

                    // Offline mode needs no operation in progress, a known operation type and an
                    // error that passes shouldShowOfflineCode; a non-ApiError error passes null, which
                    // always yields false.
                    mIsWithOfflineMode = (SharedData.getInstance().getCurrentOperation() == null)
                            && mOperationType != null
                            && shouldShowOfflineCode(mTransaction, mError instanceof ApiError ? (ApiError) mError : null);

                    // Posted without the attachment download that the other two paths go through.
                    postState(TRANSACTION_LOADED);
                } else {
                    d("Transaction is null, requesting first available transaction from server");
                    // The progress display shown here stays open until
                    // downloadBinaryDataIfNeededAndProceed either replaces it or finishes it.
                    postLiveProcessOrFinish(getString(R.string.transaction_message_loading), null);
                    // First fetches the ids of the pending transactions, then loads only the first
                    // one.
                    TransactionsManager.getTransactionList(mUser, new StringArrayListener() {
                        @Override
                        public void error(ApiError apiError) {
                            postExtendedError(new ExtendedInfo(R.string.transaction_title_transaction_not_loaded, apiError));
                        }

                        @Override
                        public void onTaskCreated(PayTask payTask) {
                            CallbackUtils.bindTaskCallback(this, payTask);
                        }

                        @Override
                        public void onTaskCancelled() {
                            CallbackUtils.bindCallback(this);
                        }

                        @Override
                        public void success(String[] strings) {
                            // With no pending transactions the screen finishes instead of showing
                            // an empty state.
                            if (strings.length == 0) {
                                e("No transactions available, cancelling...");
                                postAppEvent(AppEvent.ScreenFinished);
                            } else {
                                TransactionsManager.getTransaction(mUser, strings[0], new ListResultCallback() {
                                    @Override
                                    public void error(ApiError apiError) {
                                        postExtendedError(new ExtendedInfo(R.string.transaction_title_transaction_not_loaded, apiError));
                                    }

                                    @Override
                                    public void onTaskCancelled() {
                                        CallbackUtils.bindCallback(this);
                                    }

                                    @Override
                                    public void onTaskCreated(PayTask payTask) {
                                        // Registered as a task so that it can be cancelled
                                        // together with the others. clearTaskQueue drops it after
                                        // the attachment arrives.
                                        addTask(payTask);
                                    }

                                    @Override
                                    public void success(Transaction transaction) {
                                        mTransaction = transaction;
                                        // Stores the loaded transaction in SharedData, as when it
                                        // arrives from elsewhere, together with the SDK login for
                                        // this user and transaction.
                                        SharedData.getInstance().setCurrentTransaction(mTransaction);
                                        SharedData.getInstance().setLoginForGIBMobileSdk(mUser, mTransaction);
                                        downloadBinaryDataIfNeededAndProceed();
                                    }
                                });
                            }
                        }
                    });
                }
            }
            // Returns true as soon as the loads have started. Their results come later as posted
            // states, events or errors.
            return true;
        } catch (Exception e) {
            e("Caught exception while initialization", e);
            return false;
        }
    }

    /**
     * When hasData() is set and getBinaryFile() is still null, data is downloaded before
     * TRANSACTION_LOADED is posted; otherwise the state is posted at once.
     */
    private void downloadBinaryDataIfNeededAndProceed() {
        if (mTransaction.hasData() && mTransaction.getBinaryFile() == null) {
            // Keeps an already running progress display, such as the server-loading message,
            // instead of starting a second one.
            if (!isLiveProcessInProgress()) {
                postLiveProcessOrFinish(getString(R.string.transaction_message_loading_attachment), null);
            }
            TransactionsManager.getTransactionInfo(mUser, mTransaction, new ProgressCallback() {
                @Override
                public void onTaskCreated(PayTask payTask) {
                    addTask(payTask);
                }

                @Override
                public void onTaskCancelled() {
                    CallbackUtils.bindCallback(this);
                }

                @Override
                public void error(PCError pcError, ApiError apiError) {
                    // The error text uses pcError when it is present and otherwise falls back to
                    // apiError.
                    postExtendedError(new ExtendedInfo(R.string.transaction_title_transaction_not_loaded,
                            getString(R.string.transaction_error_loading_binary_data)
                                    + TextTools.getErrorText(pcError == null ? apiError : pcError)));
                }

                @Override
                public void onProgressChanged(int progress, int total) {
                    // A total of 0 would divide by zero, so no percentage is shown until the size
                    // is known. For example, 3 of 8 gives 37.5, which rounds to 38%.
                    if (total > 0) {
                        int fileLoadProgress = (int) Math.round((double) progress / total * 100);
                        postLiveProcessOrFinish(getString(R.string.transaction_message_loading_attachment),
                                fileLoadProgress + "%");
                    }
                }

                @Override
                public void success(Transaction transaction) {
                    // Drops the registered tasks once the data has arrived, so that later
                    // cancellation does not touch finished work.
                    clearTaskQueue(); // no more watching zombie threads heh
                    notifyLiveProcessFinished();
                    // The returned transaction replaces the current one, so any later
                    // getBinaryFile() check sees the downloaded data.
                    mTransaction = transaction;
                    postState(TRANSACTION_LOADED);
                }
            });
        } else {
            // Closes any progress left from loading so that the screen is not stuck on a spinner
            // when there is nothing to download.
            if (isLiveProcessInProgress()) {
                notifyLiveProcessFinished();
            }
            postState(TRANSACTION_LOADED);
        }
    }

    public boolean isFromNotification() {
        // Returns true only on the first call after a notification launch, so the notification
        // handling runs once.
        if (mIsFromNotification) {
            mIsFromNotification = false;
            return true;
        }
        return false;
    }

    public int getNumberOfTransactions() {
        return mNumberOfTransactions;
    }

    public int getCurrentTransactionOrder() {
        return mCurrentTransactionOrder;
    }

    private void finishWithSuccess() {
        ms("finishWithSuccess()");
        notifyLiveProcessFinished(); // just in case
        // The list path removes the handled transaction and shows the next one. Without a list the
        // screen always closes.
        if (mTransactionList != null) {
            // A. Current transaction is from the list

            // 0. Save id for comparison in list
            String currentTransactionId = mTransaction.getId();
            // 1. Set current transaction to null,
            // anyway with next comparison posts screen finished event
            mTransaction = null;

            // 2. Remove current transaction from list
            Iterator<Transaction> iterator = mTransactionList.iterator();
            while (iterator.hasNext()) {
                Transaction currentTransaction = iterator.next();
                if (currentTransactionId.equals(currentTransaction.getId())) {
                    // current transaction is now removed from list
                    iterator.remove();
                    // 3. Take next and set it to current or take first if current was last,
                    // prevent crash afterwards (otherwise mTransaction is now null)
                    if (iterator.hasNext()) {
                        mTransaction = iterator.next();
                        // With 3 entries, finishing order 2 moves to the entry that came next and
                        // shows it as order 3. The order and mNumberOfTransactions both keep the
                        // original numbering.
                        mCurrentTransactionOrder++;
                    } else if (mTransactionList.size() != 0) {
                        // Taken when the removed entry was last but earlier entries remain: it
                        // wraps to the first remaining one, numbered 1.
                        mTransaction = mTransactionList.get(0);
                        mCurrentTransactionOrder = 1;
                    }
                    break;
                }
            }

            if (mTransaction == null) { // means that no transactions are left
                // Hands any stored raw text that contains a link to SharedData before the screen
                // closes.
                SharedData.getInstance().setLastAppExtra(mLastAppExtra);
                i("All transactions in list are processed, closing screen");
                postAppEvent(AppEvent.ScreenFinished);
            } else {
                i("Showing next transaction");
                downloadBinaryDataIfNeededAndProceed();
            }
        } else {
            // Only the single-transaction path calls tryForwardToLink.
            tryForwardToLink();
            i("No list of transactions to show in cycle, closing screen");
            postAppEvent(AppEvent.ScreenFinished); // single transaction, kill it!
        }
    }

    public Transaction getTransaction() {
        return mTransaction;
    }

    public void processTransaction(final OperationType operationType) {
        // Stored for every type, but only confirm and decline start any work below.
        mOperationType = operationType;
        if (operationType == OperationType.OPERATION_TYPE_DECLINE || operationType == OperationType.OPERATION_TYPE_CONFIRM) {
            // The handle check runs on a new background thread, so the callbacks below run off the
            // main thread. This is why the timer code posts to the main looper.
            new Thread(() -> checkHandle(new CheckHandleCallback() {

                @Override
                public void onCredentialsRequested() {
                    i("Handle is invalid, password/fingerprint requested");
                    // Ends the progress display so the user can enter credentials.
                    // retryTransaction then repeats this call with the stored operation type.
                    notifyLiveProcessFinished();
                }

                @Override
                public void onHandleValid() {
                    i("Handle is valid, processing transaction");
                    postLiveProcessOrFinish(getString(operationType == OperationType.OPERATION_TYPE_CONFIRM
                            ? R.string.transaction_message_confirmation_in_progress
                            : R.string.transaction_message_declination_in_progress), null);

                    // mLastAppExtra keeps the raw text only when it contains a link. It is later
                    // passed on by finishWithSuccess.
                    if (mTransaction.getRawText() != null && TextTools.tryExtractLink(mTransaction.getRawText()) != null) {
                        // stored only if there is a link inside
                        mLastAppExtra = mTransaction.getRawText();
                    }

                    // Both branches route errors through processError; a null getDataBlock() on the
                    // result means success and leads to key renewal.
                    switch (operationType) {
                        case OPERATION_TYPE_CONFIRM:
                            // Signs a single-element list, so onNextResult relates to
                            // mTransaction.
                            TransactionsManager.signTransactions(mUser, Collections.singletonList(mTransaction),
                                    RegularKeysProcessor.getInstance(),
                                    SharedData.getInstance().getScoringSettings(), null, new tech.brisavik.sdk.v5.utils.NextResultListener() {
                                        @Override
                                        public void error(SdkError sdkError) {
                                            processError(sdkError, null);
                                        }

                                        @Override
                                        public void onNextResult(tech.brisavik.sdk.core.CallbackHolder callbackHolder) {
                                            if (callbackHolder.getDataBlock() == null) {
                                                SharedData.getInstance().rememberLastUsedUserForScoring(mUser);
                                                AppExtraUtils.getInstance().tryExtractHomepageButton(mTransaction.getRawText(), false); // if exists
                                                tryRenewExpiringKeys(R.string.transaction_message_confirmation_success);
                                            } else {
                                                // The callback object travels as the payload, so
                                                // processError can keep it as mConfirmation for the
                                                // offline code.
                                                processError(callbackHolder.getDataBlock(), callbackHolder.getCallback());
                                            }
                                        }
                                    });
                            break;
                        case OPERATION_TYPE_DECLINE:
                            // Declines a single-element list. The result's key becomes the payload
                            // for the offline-decline path.
                            TransactionsManager.decline(mUser, Collections.singletonList(mTransaction),
                                    RegularKeysProcessor.getInstance(),
                                    new NextProgressListener() {
                                        @Override
                                        public void error(SdkError sdkError) {
                                            processError(sdkError, null);
                                        }

                                        @Override
                                        public void onNextResult(tech.brisavik.sdk.core.DeclinationResult declinationResult) {
                                            if (declinationResult.getDataBlock() == null) {
                                                SharedData.getInstance().rememberLastUsedUserForScoring(mUser);
                                                tryRenewExpiringKeys(R.string.transaction_message_declination_success);
                                            } else {
                                                // The key is passed as the payload. processError
                                                // keeps it as mDeclination only when it is a
                                                // DeclineInfo.
                                                processError(declinationResult.getDataBlock(), declinationResult.getKey());
                                            }
                                        }
                                    });
                            break;
                    }
                }

                @Override
                public boolean performOnlineRequestQuietly() {
                    return CheckHandleCallbacks.performOnlineRequestQuietly(this);
                }
            })).start();
        }
    }

    public void retryTransaction() {
        d("Retrying to sign after submitting password/fingerprint");
        // Does nothing after a success, because processSuccess clears mOperationType.
        if (mOperationType != null) {
            processTransaction(mOperationType);
        }
    }

    public boolean isWithError() {
        return mIsWithError;
    }

    public SdkError getError() {
        return mError;
    }

    public void setOperationType(OperationType operationType) {
        mOperationType = operationType;
    }

    public OperationType getOperationType() {
        return mOperationType;
    }

    // show offline code
    public boolean shouldShowOfflineCode(Transaction transaction, ApiError apiError) {
        // Types CMS, CSR and PDF and a getAmount() of 0 or 64 rule out the offline code; otherwise
        // only error type 1 or 2 or HTTP 404 or 504 allow it.
        if (transaction != null && apiError != null) {
            // Each rule below can reject the transaction. Only the error-type check at the end can
            // allow the offline code.
            if (transaction.getKind() == Transaction.TransactionKind.CMS
                    || transaction.getKind() == Transaction.TransactionKind.CSR
                    || transaction.getKind() == Transaction.TransactionKind.PDF) {
                d("Inappropriate transaction type to show offline code");
                return false;
            }
            if (transaction.getAmount() == 0 || transaction.getAmount() == 64) {
                d("Inappropriate confirmation code length to show offline code");
                return false;
            }
            if (apiError.getType() == 1
                    || apiError.getType() == 2
                    || apiError.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND
                    || apiError.getStatusCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                return true;
            }
        } else {
            d("Insufficient data to determine whether offline code should be shown");
        }
        return false;
    }

    public CodeSettings getCodeSettings() {
        return mCodeSettings;
    }

    public boolean isWithOfflineMode() {
        return mIsWithOfflineMode;
    }

    /**
     * The handle check runs on the caller's thread. When it is reached from processError, that is
     * the SDK callback's thread.
     */
    public void showOfflineCode() {
        checkHandle(new TransactionHandleCallback(this));
    }

    /**
     * Static entry point that lets TransactionHandleCallback reach the private offline-code
     * method.
     */
    public static void runShowOfflineCode(TransactionViewModel model) {
        model.showOfflineCodeInternal();
    }

    public MutableLiveData<String> getValidityPeriod() {
        if (mValidityPeriod == null) {
            mValidityPeriod = new MutableLiveData<>();
        }
        return mValidityPeriod;
    }

    private void showOfflineCodeInternal() {
        // Clears any progress display so the offline code is not hidden behind it.
        if (isLiveProcessInProgress()) {
            notifyLiveProcessFinished();
        }
        try {
            if (mOperationType == OperationType.OPERATION_TYPE_CONFIRM) {
                // A processing-error entry has no payload from a failed call, so the payload is
                // computed offline from the user and the transaction. Otherwise the payload kept
                // by processError is used.
                if (mIsWithError) {
                    mConfirmation = TransactionsManager.confirmOffline(mUser, mTransaction);
                }
                // A null payload, for example when processError judged the error unsuitable,
                // leaves mCodeSettings null. The screen still gets OFFLINE_CODE_IS_READY.
                if (mConfirmation == null) {
                    mCodeSettings = null;
                } else {
                    // The value -1L marks a start time that is not yet set. The block below
                    // replaces it with the current time.
                    mCodeSettings = new CodeSettings(mConfirmation, -1L,
                            mUser.getCodeTimeout(PCUser.CodeType.PC_CODE_TYPE_AUTH),
                            mError instanceof ApiError ? (ApiError) mError : null);
                }
            } else if (mOperationType == OperationType.OPERATION_TYPE_DECLINE) {
                if (mIsWithError) {
                    mDeclination = TransactionsManager.declineOffline(mUser, mTransaction);
                }
                if (mDeclination == null) {
                    mCodeSettings = null;
                } else {
                    mCodeSettings = new CodeSettings(mDeclination, -1L,
                            mUser.getCodeTimeout(PCUser.CodeType.PC_CODE_TYPE_AUTH),
                            mError instanceof ApiError ? (ApiError) mError : null);
                }
            }
            if (mCodeSettings != null) {
                mCodeExpirationTime = mCodeSettings.getCodeExpirationTime();
                // Writes the chosen start time back into the settings, so mStartTime and
                // getCodeSettings() agree.
                mStartTime = mCodeSettings.getStartTime() == -1L
                        ? System.currentTimeMillis()
                        : mCodeSettings.getStartTime();
                if (mCodeSettings.getStartTime() == -1L) {
                    mCodeSettings.setStartTime(mStartTime);
                }
                startTimer();
            }
            // Posted whether or not settings exist. Observers check getCodeSettings() for null.
            postState(OFFLINE_CODE_IS_READY);
        } catch (Exception e) {
            e("Unexpected exception: ", e);
            // Any failure while computing the offline code is reported as a dispensable PCError
            // instead of being thrown.
            postDispensableError(new PCError(7), null);
        }
    }

    public void startTimer() {
        // Restarts counting from the stored start time, so resuming after pauseTimer shows the
        // true remaining validity and not a fresh period.
        startTimer(mStartTime);
    }

    public void pauseTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void startTimer(final long startTime) {
        // note that handler may be unnecessary but just to be safe
        new Handler(Looper.getMainLooper()).post(() -> {
            ms("startTimer(" + startTime + ")");
            // Cancels any running timer so that only one keeps posting.
            pauseTimer();
            // The countdown length is the start timestamp, which is far longer than any code
            // lifetime. Expiry is therefore decided by the check in onTick, not by the countdown.
            mTimer = new CountDownTimer(startTime, 1000L) {
                @Override
                public void onFinish() {
                    ms("onFinish()");
                    postState(OFFLINE_CODE_EXPIRED);
                }

                @Override
                public void onTick(long msUntilFinish) {
                    ms("onTick(" + msUntilFinish + ")");
                    long currentTime = System.currentTimeMillis();
                    // Elapsed time in whole seconds. For example, 90,500 ms since start gives 90,
                    // and an expiration of 120 leaves 30 to show.
                    long elapsed = (currentTime - mStartTime) / 1000;
                    int elapsedTime = (int) elapsed;
                    int timeDiff = (int) (mCodeExpirationTime - elapsedTime);
                    // The displayed remaining time is clamped at 0, while the raw difference below
                    // still detects expiry.
                    getValidityPeriod().postValue(String.format(getString(R.string.transaction_label_offline_code_validity_period),
                            TextTools.readableTime(Math.max(timeDiff, 0))));
                    // A negative difference posts OFFLINE_CODE_EXPIRED through onFinish, then
                    // cancels the timer so it stops ticking.
                    if (timeDiff < 0) {
                        mTimer.onFinish();
                        mTimer.cancel();
                    }
                }
            };
            mTimer.start();
        });
    }

    public void tryRenewExpiringKeys(int messageResId) {
        // Both outcomes lead to processSuccess, so a failed key renewal is only logged and does
        // not block completion.
        KeysRenewal.getInstance().checkUserKeysExpiring(mUser, new KeysRenewal.UserUpdateCallback() {
            @Override
            public void error(String message) {
                i("KeysRenewal " + message);
                processSuccess(messageResId);
            }

            @Override
            public void success() {
                processSuccess(messageResId);
            }
        });
    }

    private void processSuccess(int messageResId) {
        mOperationType = null; // no second clicks
        // Shows the success message with a 1200 delay value, then runs finishWithSuccess to
        // advance or close.
        notifyLiveProcessFinished(getString(messageResId), 1200, this::finishWithSuccess);
    }

    // depending on the error, either requests the password again, shows the offline code or shows the error
    private void processError(SdkError sdkError, Object payload) {
        // mError is set before branching so showOfflineCodeInternal can pass a ApiError error into
        // CodeSettings.
        notifyLiveProcessFinished();
        // Stored for every error type, so a later offline code can include an ApiError in its
        // CodeSettings.
        mError = sdkError;
        if (sdkError instanceof PCError) {
            if (sdkError.getType() == 13) {
                // password no longer valid, let user submit it again
                postAppEvent(AppEvent.PasswordIsRequired);
            } else { // other errors, just cry
                postDispensableError(sdkError, null);
            }
        } else if (sdkError instanceof ApiError) {
            // Every ApiError reaches showOfflineCode. When the error is unsuitable the cleared
            // payloads give null settings, unless this is a processing-error entry.
            if (shouldShowOfflineCode(mTransaction, (ApiError) sdkError)) {
                // A payload of any other type leaves the previous mConfirmation and mDeclination
                // unchanged.
                if (payload instanceof ByteCallback) {
                    mConfirmation = (ByteCallback) payload;
                } else if (payload instanceof DeclineInfo) {
                    mDeclination = (DeclineInfo) payload;
                }
            } else {
                // Clears the old payloads so that a code from an earlier failure is not shown
                // again.
                mConfirmation = null;
                mDeclination = null;
            }
            showOfflineCode();
        } else { // other errors, just cry
            postDispensableError(sdkError, null);
        }
    }
}
