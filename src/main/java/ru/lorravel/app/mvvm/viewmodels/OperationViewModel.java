/*
 * Loads one operation, fetches any missing binary data for its transactions, and lets the user
 * choose confirm or decline for each before sending the choices. The operation comes from
 * SharedData, or else the first id from the server's list is fetched.
 * downloadBinaryDataIfNeededAndProceed steps through the transactions with the shared
 * transactionsLoaded index and ends in updateOperation, which resets that index, rebuilds
 * mTransactionsMap with CONFIRM defaults and posts OPERATION_LOADED. processOperation checks the
 * handle on a new thread, splits the map into confirm and decline lists, sends them, and then
 * either finishes via finishWithSuccess or records per-transaction errors and posts
 * ERROR_WHILE_PROCESSING_OPERATION.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.AppEvent;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.models.OperationType;
import ru.lorravel.app.mvvm.models.TransactionProcessingError;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.TextTools;

import tech.brisavik.sdk.core.Operation;
import tech.brisavik.sdk.core.OperationsManager;
import tech.brisavik.sdk.core.RegularKeysProcessor;
import tech.brisavik.sdk.core.PayTask;
import tech.brisavik.sdk.core.Transaction;
import tech.brisavik.sdk.core.TransactionsManager;
import tech.brisavik.sdk.v5.utils.ResultCallback;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.TypedCallback;
import tech.brisavik.sdk.v5.utils.ProgressCallback;
import tech.brisavik.sdk.v5.utils.StringArrayCallback;
import tech.brisavik.sdk.v5.utils.ApiError;

public class OperationViewModel extends AbstractViewModelWithTransactionErrors {

    /**
     * State codes given to postState: 3 when the server returned a data block for some
     * transactions, 2 after a success that leaves transactions in the operation, 1 once details
     * are loaded and the action map is ready.
     */
    public static final int ERROR_WHILE_PROCESSING_OPERATION = 3;
    public static final int PART_OF_OPERATION_PROCESSED = 2;
    public static final int OPERATION_LOADED = 1;

    /**
     * Replaced by the server's result after each processing attempt and by the next list item in
     * finishWithSuccess; briefly null inside finishWithSuccess while the next one is searched for.
     */
    private Operation mOperation;
    /**
     * Null until updateOperation first runs, so readers before that point hit the catch in
     * getCountOfSuccessfullyProcessedTransactions.
     */
    private HashMap<Transaction, OperationType> mTransactionsMap;
    /**
     * Null when SharedData holds no list, as on the server-fetch path; finishWithSuccess removes
     * each processed operation from it.
     */
    private List<Operation> mOperationList;
    /**
     * Index of the next transaction to check in the download loop; updateOperation resets it to 0,
     * so each new operation starts its loop from the first item.
     */
    private int transactionsLoaded;

    /**
     * Set once from the list size in initialize and never lowered as operations are removed.
     */
    private int mNumberOfOperations = 0;
    /**
     * 1-based position of mOperation in mOperationList, e.g. 2 when it is the second of three;
     * stays 0 when there is no list or no id matches.
     */
    private int mCurrentOperationOrder = 0;

    /**
     * Works through mOperation.getTransactions() one item at a time from index transactionsLoaded,
     * and calls updateOperation once all are checked. Items that need no download recurse right
     * away, so stack depth grows with a run of such items. count is read once per call.
     */
    private void downloadBinaryDataIfNeededAndProceed() {
        int count = mOperation.getTransactions().size();
        d("Total transactions in operation: " + count + "; already checked: " + transactionsLoaded);
        // With an empty transaction list this is true at once and the details are posted without
        // any download.
        if (transactionsLoaded == count) {
            updateOperation();
        } else {
            Transaction transaction = mOperation.getTransactions().get(transactionsLoaded);
            // Only items where hasData() is true and getBinaryFile() is null take the async
            // TransactionsManager.getTransactionInfo path; all others just advance the index.
            if (transaction.hasData() && transaction.getBinaryFile() == null) {
                postLiveProcessOrFinish(getString(R.string.operation_message_loading_binary_data,
                        transactionsLoaded + 1, count), null);
                // Both error and success advance the index, so one failed download does not stop
                // the remaining items from being checked.
                TransactionsManager.getTransactionInfo(mUser, transaction, new ProgressCallback() {
                    @Override
                    public void error(PCError error, ApiError apiError) {
                        // The next item is started before the error is posted, so the error
                        // message appears while the loop carries on.
                        transactionsLoaded++;
                        d("Checked " + transactionsLoaded + " transactions");
                        if (transactionsLoaded == count) {
                            updateOperation();
                        } else {
                            downloadBinaryDataIfNeededAndProceed();
                        }
                        e(error != null ? error : apiError);
                        postDispensableError(error != null ? error : apiError, getString(R.string.operation_error_loading_attachment));
                    }

                    @Override
                    public void onProgressChanged(int progress, int max) {
                        // Skips updates whose max is not positive, which would otherwise divide by
                        // zero.
                        if (max > 0) {
                            // For example, progress 512 of max 2048 gives 0.25 × 100, posted as
                            // "25%".
                            int p = (int) Math.round((double) progress / max * 100);
                            postLiveProcessOrFinish(getString(R.string.operation_message_loading_binary_data,
                                    transactionsLoaded + 1, count), p + "%");
                        }
                    }

                    @Override
                    public void onTaskCreated(PayTask payTask) {
                        // Registers the SDK task in the queue that updateOperation and the
                        // processing callbacks clear.
                        addTask(payTask);
                    }

                    @Override
                    public void success(Transaction transaction) {
                        transactionsLoaded++;
                        d("Checked " + transactionsLoaded + " transactions");
                        if (transactionsLoaded == count) {
                            updateOperation();
                        } else {
                            downloadBinaryDataIfNeededAndProceed();
                        }
                    }
                });
            } else {
                // Formatted with the 1-based position and the total, as in the download branch, so
                // both messages number items the same way.
                postLiveProcessOrFinish(getString(R.string.operation_message_loading_details,
                        transactionsLoaded + 1, count), null);
                transactionsLoaded++;
                d("Binary data loaded for " + transactionsLoaded + " transactions");
                if (transactionsLoaded == count) {
                    updateOperation();
                } else {
                    downloadBinaryDataIfNeededAndProceed();
                }
            }
        }
    }

    /**
     * Runs after a successful processing result. While mOperation.getTransactions() is not empty,
     * the screen stays open for the rest.
     */
    private void finishWithSuccess() {
        // An empty list means every transaction in this operation was confirmed or declined.
        if (mOperation.getTransactions().isEmpty()) {
            if (mOperationList != null) {
                String processedOperationId = mOperation.getId();
                mOperation = null;
                // Removes the processed operation by id. The element after it becomes current and
                // the order goes up by one; if it was the last, the view wraps to the first
                // remaining one with order 1. Example: [A, B, C] with A processed leaves [B, C],
                // with B current and the order going from 1 to 2.
                for (Iterator<Operation> i = mOperationList.iterator(); i.hasNext();) {
                    if (processedOperationId.equals(i.next().getId())) {
                        i.remove();
                        if (i.hasNext()) {
                            mOperation = i.next();
                            mCurrentOperationOrder++;
                        } else if (mOperationList.size() != 0) {
                            mOperation = mOperationList.get(0);
                            mCurrentOperationOrder = 1;
                        }
                        break;
                    }
                }

                // Also reached when no id in the list matches, since mOperation was set to null
                // above.
                if (mOperation == null) {
                    // No more operations left
                    SharedData.getInstance().setLastAppExtra(mLastAppExtra);
                    postAppEvent(AppEvent.ScreenFinished);
                } else {
                    // The next operation goes through the same download loop, whose end rebuilds
                    // the action map for it.
                    downloadBinaryDataIfNeededAndProceed();
                }
            } else {
                // With no list there is only one operation, so the screen finishes right after
                // this step.
                tryForwardToLink();
                postAppEvent(AppEvent.ScreenFinished);
            }
        } else {
            // Do not finish the screen while there are transactions left unprocessed
            postState(PART_OF_OPERATION_PROCESSED);
        }
    }

    /**
     * Drops choices for transactions no longer in mOperation.getTransactions(), so the map and the
     * count below only cover what is left. Must run after mOperation is replaced.
     */
    private void updateTransactionsToProcess() {
        for (Iterator<Map.Entry<Transaction, OperationType>> i = mTransactionsMap.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Transaction, OperationType> entry = i.next();
            // Matching depends on Transaction equality between the old keys and the items of the
            // operation returned by the server.
            if (!mOperation.getTransactions().contains(entry.getKey())) {
                i.remove();
            }
        }
    }

    /**
     * Overwrites any earlier choice. Actions other than CONFIRM and DECLINE are counted nowhere
     * and are put in neither list sent by processOperation.
     */
    public void chooseActionForTransaction(Transaction transaction, OperationType operationType) {
        d("For transaction with id " + transaction.getId() + " now intended action is " + operationType);
        mTransactionsMap.put(transaction, operationType);
    }

    @Override
    public int getCountOfSuccessfullyProcessedTransactions() {
        try {
            int n = 0;
            for (Iterator<Transaction> i = mTransactionsMap.keySet().iterator(); i.hasNext(); ) {
                Transaction t = i.next();
                OperationType action = mTransactionsMap.get(t);
                if (action == OperationType.OPERATION_TYPE_CONFIRM ||
                        action == OperationType.OPERATION_TYPE_DECLINE) {
                    n++;
                }
            }
            return n - (mTransactionProcessingErrors == null ? 0 : mTransactionProcessingErrors.size());
        } catch (Exception ex) {
            e("getCountOfSuccessfullyProcessedTransactions() caught exception", ex);
            return 0;
        }
    }

    public int getCurrentOperationOrder() {
        return mCurrentOperationOrder;
    }

    public int getNumberOfOperations() {
        return mNumberOfOperations;
    }

    public Operation getOperation() {
        return mOperation;
    }

    /**
     * Returns the live map, so changes made by callers affect what processOperation sends.
     */
    public HashMap<Transaction, OperationType> getTransactionsMap() {
        return mTransactionsMap;
    }

    @Override
    public boolean initialize(Intent intent) {
        if (super.initialize(intent)) {
            try {
                // An operation placed in SharedData by the caller wins over fetching one from the
                // server.
                this.mOperation = SharedData.getInstance().getCurrentOperation();
                if (mOperation != null) {
                    i("Found an operation in SharedData: " + mOperation);
                    mOperationList = SharedData.getInstance().getCurrentOperationList();
                    if (mOperationList != null) {
                        mNumberOfOperations = mOperationList.size();
                        // Counts from 1 while scanning, so the first list element gives order 1.
                        int order = 0;
                        for (Iterator<Operation> i = mOperationList.iterator(); i.hasNext(); ) {
                            order++;
                            Operation o = i.next();
                            if (o.getId().equals(mOperation.getId())) {
                                mCurrentOperationOrder = order;
                                break;
                            }
                        }
                    }

                    downloadBinaryDataIfNeededAndProceed();
                } else {
                    i("Operation is null, requesting first available operation from server");
                    postLiveProcessOrFinish(getString(R.string.operation_message_loading), null);
                    // Only the first id returned is loaded; the list is not kept, so after success
                    // finishWithSuccess takes the single-operation path.
                    OperationsManager.getOperationsList(mUser, new StringArrayCallback() {

                        @Override
                        public void error(ApiError error) {
                            postExtendedError(new ExtendedInfo(R.string.operation_title_operation_not_loaded, error));
                        }

                        @Override
                        public void success(String[] operationIds) {
                            if (operationIds == null || operationIds.length == 0) {
                                e("No operations available, cancelling...");
                                // An empty or null id list means there is nothing to show, so the
                                // screen closes instead of posting an error.
                                postAppEvent(AppEvent.ScreenFinished);
                            } else {
                                String operationId = operationIds[0];
                                OperationsManager.getOperation(mUser, operationId, new TypedCallback() {

                                    @Override
                                    public void error(ApiError error) {
                                        postExtendedError(new ExtendedInfo(R.string.operation_title_operation_not_loaded, error));
                                    }

                                    @Override
                                    public void onTaskCreated(PayTask payTask) {
                                        addTask(payTask);
                                    }

                                    @Override
                                    public void success(Operation operation) {
                                        mOperation = operation;
                                        // Saved back so SharedData holds the same operation this
                                        // view shows.
                                        SharedData.getInstance().setCurrentOperation(mOperation);
                                        d("Operation with id " + mOperation.getId() + " will be shown");
                                        downloadBinaryDataIfNeededAndProceed();
                                    }
                                });
                            }
                        }
                    });
                }
                // Returns before the asynchronous loads complete; their outcome reaches the view
                // only through posted states and errors.
                return true;
            } catch (Exception ex) {
                e("Caught exception while initialization", ex);
                // Catches only exceptions thrown synchronously here, not failures reported later
                // in callbacks.
                return false;
            }
        }
        return false;
    }

    public void processOperation() {
        // Runs on a new thread, so the handle check and the setup before the SDK call stay off the
        // caller's thread.
        Thread thread = new Thread(() -> {
            checkHandle(new CheckHandleCallback() {

                        @Override
                        public void onCredentialsRequested() {
                            i("Handle is invalid, password/fingerprint requested");
                            // Only ends the progress display; nothing is sent until
                            // processOperation is called again.
                            notifyLiveProcessFinished();
                        }

                        @Override
                        public void onHandleValid() {
                            i("Handle is valid, processing operation");
                            postLiveProcessOrFinish(getString(R.string.operation_message_processing_in_progress), null);
                            // Cleared before each attempt so stale errors do not lower the success
                            // count of the new attempt.
                            mTransactionProcessingErrors = null;
                            ArrayList<Transaction> tToConfirm = new ArrayList<> ();
                            ArrayList<Transaction> tToDecline = new ArrayList<> ();

                            // Splits the current choices into the two lists the SDK call takes.
                            for (Transaction t : mTransactionsMap.keySet()) {
                                OperationType action = mTransactionsMap.get(t);
                                if (action == OperationType.OPERATION_TYPE_CONFIRM) {
                                    tToConfirm.add(t);
                                } else if (action == OperationType.OPERATION_TYPE_DECLINE) {
                                    tToDecline.add(t);
                                }
                            }

                            OperationsManager.processOperationWithoutExtAuth(mUser, mOperation, tToConfirm, tToDecline,
                                    RegularKeysProcessor.getInstance(), new ResultCallback() {

                                @Override
                                public void error(SdkError error) {
                                    notifyLiveProcessFinished();
                                    clearTaskQueue();
                                    postDispensableError(error, getString(R.string.operation_error_processing_operation));
                                }

                                @Override
                                public void onTaskCreated(PayTask payTask) {
                                    addTask(payTask);
                                }

                                @Override
                                public void result(Operation operation, List<tech.brisavik.sdk.core.CallbackHolder> confirmations,
                                                   List<tech.brisavik.sdk.core.DeclinationResult> declinations) {

                                    // Any data block on a confirmation or declination counts as a
                                    // failure for that item.
                                    clearTaskQueue();
                                    boolean success = true;
                                    // The attempt counts as successful only if getDataBlock() is
                                    // null for every confirmation and every declination.
                                    for (tech.brisavik.sdk.core.CallbackHolder c : confirmations) {
                                        if (c.getDataBlock() != null) {
                                            success = false;
                                            break;
                                        }
                                    }
                                    for (tech.brisavik.sdk.core.DeclinationResult c : declinations) {
                                        if (c.getDataBlock() != null) {
                                            success = false;
                                            break;
                                        }
                                    }

                                    if (success) {
                                        // The returned operation replaces the old one, and the map
                                        // is pruned to its remaining transactions before
                                        // finishWithSuccess reads them.
                                        mOperation = operation;
                                        if (mOperation.getDescription()!= null && TextTools.tryExtractLink(mOperation.getDescription()) != null) {
                                            // Only a description from which TextTools extracts a
                                            // link is kept for the next screen.
                                            mLastAppExtra = mOperation.getDescription();
                                        }
                                        updateTransactionsToProcess();
                                        // The success message is shown with a 1000 delay argument,
                                        // then finishWithSuccess decides whether to stay, move on
                                        // or close.
                                        notifyLiveProcessFinished(getString(R.string.operation_message_processing_success),
                                                1000, () -> finishWithSuccess());
                                    } else {
                                        // The operation and the map are still updated on failure,
                                        // so entries the server removed are not sent again.
                                        mOperation = operation;
                                        updateTransactionsToProcess();
                                        // Each error pairs an item's payload with its data block,
                                        // from both the confirmations and the declinations.
                                        mTransactionProcessingErrors = new ArrayList<> ();
                                        for (tech.brisavik.sdk.core.CallbackHolder holder : confirmations) {
                                            if (holder.getDataBlock() != null) {
                                                mTransactionProcessingErrors.add(new TransactionProcessingError(holder.getPayload(), holder.getDataBlock()));
                                            }
                                        }
                                        for (tech.brisavik.sdk.core.DeclinationResult holder : declinations) {
                                            if (holder.getDataBlock() != null) {
                                                mTransactionProcessingErrors.add(new TransactionProcessingError(holder.getPayload(), holder.getDataBlock()));
                                            }
                                        }
                                        notifyLiveProcessFinished();
                                        postState(ERROR_WHILE_PROCESSING_OPERATION);
                                    }
                                }
                            });
                        }
                    });
        });
        thread.start();
    }

    /**
     * Reached at the end of each download loop. Rebuilding the map discards earlier choices, and
     * every transaction starts as CONFIRM.
     */
    public void updateOperation() {
        clearTaskQueue();
        // Fill action map with default values
        transactionsLoaded = 0;
        mTransactionsMap = new HashMap<>();
        for (Transaction t : mOperation.getTransactions()) {
            mTransactionsMap.put(t, OperationType.OPERATION_TYPE_CONFIRM);
        }
        notifyLiveProcessFinished();
        postState(OPERATION_LOADED);
    }
}
