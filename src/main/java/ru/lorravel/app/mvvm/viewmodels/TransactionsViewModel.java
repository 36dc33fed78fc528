/*
 * Loads the user's pending operations and transactions from the server, lets the user select
 * transactions, and confirms or declines the selection through the SDK. For each kind, the id list
 * is fetched first, then an index-aligned data list is filled one request per id. Each kind
 * releases one count of mScreenStateUpdater when it is done. A background thread waits for both
 * counts and then calls showLoadedOperationsAndTransactions, which drops unfilled slots and posts
 * a state code. Processing runs checkHandle, downloads missing binary data, sends the whole
 * selection in one SDK call, and counts each result in checkProcessingState until none are left.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.OperationType;
import ru.lorravel.app.mvvm.models.TransactionProcessingError;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.AppExtraUtils;
import ru.lorravel.app.utils.KeysRenewal;
import ru.lorravel.app.utils.TextTools;

import tech.brisavik.sdk.core.Operation;
import tech.brisavik.sdk.core.OperationsManager;
import tech.brisavik.sdk.core.RegularKeysProcessor;
import tech.brisavik.sdk.core.PayTask;
import tech.brisavik.sdk.core.Transaction;
import tech.brisavik.sdk.core.TransactionsManager;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.TypedCallback;
import tech.brisavik.sdk.v5.utils.ProgressCallback;
import tech.brisavik.sdk.v5.utils.ListResultCallback;
import tech.brisavik.sdk.v5.utils.StringArrayCallback;
import tech.brisavik.sdk.v5.utils.StringArrayListener;
import tech.brisavik.sdk.v5.utils.NextResultListener;
import tech.brisavik.sdk.v5.utils.NextProgressListener;
import tech.brisavik.sdk.v5.utils.ApiError;

/**
 * Handles transactions view. Handles confirmation/rejection of transactions.
 */
public class TransactionsViewModel extends AbstractViewModelWithTransactionErrors {
    /**
     * State codes sent through postState. NO_DATA_AVAILABLE and ALL_DATA_PROCESSED both mean
     * nothing is left to show. ALL_DATA_PROCESSED is chosen when the empty result came with a
     * handed-over list or followed a fully successful processing run.
     */
    public static final int NO_DATA_AVAILABLE = 1;
    public static final int DATA_LOADED = 2;
    public static final int ERROR_WHILE_PROCESSING_TRANSACTION = 3;
    public static final int ALL_DATA_PROCESSED = 4;
    public static final int KEYS_RENEWED = 5;

    /**
     * Server ids of pending transactions, in server order. mTransactionsData is kept aligned with
     * this list, and ids are removed here when their transaction is processed successfully.
     */
    private ArrayList<String> mTransactionsIds;
    /**
     * Same order as mTransactionsIds while loading. A null slot is a transaction not loaded yet or
     * whose request failed, and nulls are removed before the list is shown.
     */
    private ArrayList<Transaction> mTransactionsData;

    private ArrayList<String> mOperationsIds;
    private ArrayList<Operation> mOperationsData;

    /**
     * The user's current selection. It is null until the first load that contains transactions,
     * and it then starts with every loaded transaction selected.
     */
    private ArrayList<Transaction> mTransactionsToProcess;

    /**
     * Loaded counters are compared with the id list sizes to decide when a kind has finished
     * loading. The processing counters feed the progress label and the final success check.
     */
    private int mCountLoadedTransactions;
    private int mCountLoadedOperations;
    private int mCountProcessedTransactions;
    private int mCountSuccessfullyProcessedTransactions;
    private int mCountTransactionsToBeProcessed;

    /**
     * Set by updateTransactions: isUpdatingExisting chooses the merge path in the list updates,
     * and isNativeLoader suppresses progress UI.
     */
    private boolean isUpdatingExisting;
    private boolean isNativeLoader;

    /**
     * Both latches start at 2, one count for operations and one for transactions. The screen latch
     * is released when a kind is fully loaded or failed, and the progress latch when its id list
     * has been handled.
     */
    private CountDownLatch mScreenStateUpdater;
    private CountDownLatch mProgressUpdater;

    @Override
    public int getCountOfSuccessfullyProcessedTransactions() {
        return mCountSuccessfullyProcessedTransactions;
    }

    public ArrayList<Operation> getOperationsData() {
        return mOperationsData;
    }

    public ArrayList<Transaction> getTransactionsData() {
        return mTransactionsData;
    }

    /**
     * Updates selection of transactions for user-driven processing.
     * @param add specify true if transaction is to be added to selection
     */
    public void updateTransactionsToProcess(Transaction transaction, boolean add) {
        // The list's contains and remove rely on Transaction.equals, so adding twice keeps a
        // single entry and removing an absent transaction changes nothing.
        d("Transaction " + transaction.getId() + " is to be " +
                (add ? "added to" : "removed from") + " confirmation list");
        if (add) {
            //Might be really slow since we have to loop an array list
            if (!mTransactionsToProcess.contains(transaction))
                mTransactionsToProcess.add(transaction);
        } else {
            mTransactionsToProcess.remove(transaction);
        }

    }

    /**
     * Check if user has selected this transaction for processing
     */
    public boolean isTransactionToBeProcessed(Transaction transaction) {
        // Matching is by getId() rather than equals(), unlike updateTransactionsToProcess.
        boolean isSelected = false;
        // Throws if no selection list exists yet, which is before the first load with
        // transactions.
        for (Transaction t : mTransactionsToProcess) {
            if (t.getId().equals(transaction.getId())) {
                isSelected = true;
                break;
            }
        }
        return isSelected;
    }

    @Override
    public boolean initialize(Intent intent) {
        // The first load is a full reload with visible progress, and it starts only when the base
        // class accepts the intent.
        if (super.initialize(intent)) {
            updateTransactions(false, false);
            return true;
        }
        return false;
    }

    /**
     * Cancels running SDK tasks and zeroes all counters. With completely=false the id lists, data
     * lists and selection survive, so a refresh can merge into them and keep the user's selection.
     */
    private void resetState(boolean completely) {
        cancelAllTasks();
        mTransactionProcessingErrors = null;
        mOperationType = null;
        mCountLoadedTransactions = 0;
        mCountLoadedOperations = 0;
        mCountProcessedTransactions = 0;
        mCountTransactionsToBeProcessed = 0;
        mCountSuccessfullyProcessedTransactions = 0;
        if (completely) {
            mTransactionsIds = null;
            mTransactionsData = null;
            mOperationsIds = null;
            mOperationsData = null;
            mTransactionsToProcess = null;
        }
    }

    public void retryTransactions() {
        // Passing null keeps whatever operation type is stored, so the retry repeats the last
        // confirm or decline.
        processTransactions(mOperationType); //retry
    }

    /**
     * Gets state of operations and transactions from global storage ({@link SharedData}).
     * Posts message about data availability to UI.
     */
    public void showLoadedOperationsAndTransactions() {
        // Lists handed over through SharedData take priority over locally loaded ones. Each is
        // cleared there once taken, so it is consumed only once, and taking one marks that an app
        // extra was also taken over.
        boolean isAppExtraProcessed = false;
        if (SharedData.getInstance().getCurrentOperationList() != null) {
            mOperationsData = SharedData.getInstance().getCurrentOperationList();
            SharedData.getInstance().setCurrentOperationList(null);

            mLastAppExtra = SharedData.getInstance().getLastAppExtra();
            SharedData.getInstance().setLastAppExtra(null);
            isAppExtraProcessed = true;
        }
        if (SharedData.getInstance().getCurrentTransactionList() != null) {
            mTransactionsData = SharedData.getInstance().getCurrentTransactionList();
            SharedData.getInstance().setCurrentTransactionList(null);

            mLastAppExtra = SharedData.getInstance().getLastAppExtra();
            SharedData.getInstance().setLastAppExtra(null);
            isAppExtraProcessed = true;
        }
        // Loading is over at this point, so leftover tasks are dropped and the progress indicator
        // is closed before the state is posted.
        clearTaskQueue();
        notifyLiveProcessFinished();

        d("Operations loaded, showing " + (mOperationsData != null ? mOperationsData.size() : 0));
        d("Transactions loaded, showing " + (mTransactionsData != null ? mTransactionsData.size() : 0));
        // Example: SharedData held an empty transaction list and there are no operations.
        // isAppExtraProcessed is true, so ALL_DATA_PROCESSED is posted instead of
        // NO_DATA_AVAILABLE.
        if ((mTransactionsData == null || mTransactionsData.size() == 0) &&
                (mOperationsData == null || mOperationsData.size() == 0))  {
            postState(isAppExtraProcessed ? ALL_DATA_PROCESSED : NO_DATA_AVAILABLE);
        } else {
            // Clears counters and errors but keeps data and selection, since they are about to be
            // shown.
            resetState(false);

            //Remove placeholders for operations/transactions
            if (mOperationsData != null) {
                // Null slots come from ids whose request failed or was never completed, and they
                // cannot be shown.
                Iterator<Operation> iterator = mOperationsData.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() == null)
                        iterator.remove();
                }
            }

            if (mTransactionsData != null) {
                Iterator<Transaction> iterator = mTransactionsData.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() == null)
                        iterator.remove();
                }

                //Migrate previously selected transactions to this refresh
                if (mTransactionsToProcess == null) {
                    mTransactionsToProcess = new ArrayList<>();
                    mTransactionsToProcess.addAll(mTransactionsData);
                } else {
                    Iterator<Transaction> i = mTransactionsToProcess.iterator();
                    while (i.hasNext()) {
                        Transaction t = i.next();
                        if (!mTransactionsData.contains(t))
                            i.remove(); //not loaded this time
                    }
                }
            }

            // Checked again because removing nulls can empty a list that was non-empty above; if
            // all loads failed, the screen shows the empty state.
            if ((mTransactionsData == null || mTransactionsData.size() == 0) &&
                    (mOperationsData == null || mOperationsData.size() == 0)) {
                postState(isAppExtraProcessed ? ALL_DATA_PROCESSED : NO_DATA_AVAILABLE);
            } else
                postState(DATA_LOADED);
        }
    }

    /**
     * Queries transactions and operations from server then updates mTransactionsData and mOperationsData
     * @param update true if existing content should be refreshed
     * @param isNative tells if this update performed over native part of app: shows no UI
     */
    public void updateTransactions(boolean update, boolean isNative) {
        isNativeLoader = isNative;
        isUpdatingExisting = update;
        // A plain load (update=false) discards old lists and selection. An update keeps them so
        // updateTransactionsList and updateOperationsList can merge new ids and reuse loaded
        // objects.
        resetState(!update);
        if (!isNativeLoader) {
            postLiveProcessOrFinish(getString(update ? R.string.transactions_message_updating : R.string.transactions_message_loading), null);
        }
        // Latches must exist before the loaders start, because their callbacks count down on them
        // and may run at once.
        mScreenStateUpdater = new CountDownLatch(2);
        mProgressUpdater = new CountDownLatch(2);
        loadOperationsFromServer();
        loadTransactionsFromServer();

        // Waits off the caller's thread until both kinds have released the screen latch, then
        // builds the screen state.
        new Thread(() -> {
            try {
                mScreenStateUpdater.await();
                showLoadedOperationsAndTransactions();
            } catch (InterruptedException e) {
                e("Thread was interrupted", e);
                postFatalException(e);
            }
        }).start();
    }

    /**
     * Make provided transactions to be included in processing
     */
    public void processTransactions(OperationType operation) {
        // null keeps the stored type, which retryTransactions relies on.
        if (operation != null)
            mOperationType = operation;
        // With no selection nothing is sent; an error message is posted and no thread is started.
        if (mTransactionsToProcess == null || mTransactionsToProcess.size() == 0) {
            postDispensableError(null, getString(R.string.transactions_message_no_transactions_selected));
            return;
        }
        new Thread(() -> {
            // Processing starts only once the user's handle is valid. Otherwise credentials are
            // requested and the progress indicator is closed, and the caller has to start
            // processing again.
            checkHandle(new AbstractViewModelWithUser.CheckHandleCallback() {
                @Override
                public void onHandleValid() {
                    i("Handle is valid, processing transactions");
                    updateProcessingStatus();
                    mCountProcessedTransactions = 0;
                    mCountSuccessfullyProcessedTransactions = 0;
                    // Counters are reset per run, and a fresh error list collects failures from
                    // both the attachment downloads and the SDK results.
                    mCountTransactionsToBeProcessed = mTransactionsToProcess.size();
                    mTransactionProcessingErrors = new ArrayList<>();
                    downloadBinaryDataForTransactions();
                }

                @Override
                public void onCredentialsRequested() {
                    i("Handle is invalid, password/fingerprint requested");
                    notifyLiveProcessFinished();
                }
            });
        }).start();
    }

    private void cancelProcessingTransactions() {
        // Stops pending SDK tasks and returns to the data as it is, with any ids already excluded
        // still present in the lists.
        cancelAllTasks();
        showLoadedOperationsAndTransactions();
    }

    /**
     * Title and label depend on the operation type; for any other type both stay empty strings.
     * Example: confirming with 2 successes out of 5 gives the confirmed-count label filled with 2
     * and 5.
     */
    private void updateProcessingStatus() {
            String title = "";
            String label = "";

        if (mOperationType == OperationType.OPERATION_TYPE_CONFIRM) {
            title = getString(R.string.transactions_message_confirming_transactions);
            label = getString(R.string.transactions_label_count_confirmed_transactions,
                    mCountSuccessfullyProcessedTransactions, mCountTransactionsToBeProcessed);
        } else if (mOperationType == OperationType.OPERATION_TYPE_DECLINE) {
            title = getString(R.string.transactions_message_declining_transactions);
            label = getString(R.string.transactions_label_count_declined_transactions,
                    mCountSuccessfullyProcessedTransactions, mCountTransactionsToBeProcessed);
        }
        // The live process gets a cancel action that stops processing and reshows the data.
        postLiveProcess(title, label, this::cancelProcessingTransactions);
    }

    /**
     * Handles processing (posting SDK-requests) for transactions in mTransactionsToProcess queue.
     * Each result is handled in subsequent {@link #checkProcessingState(int)}
     */
    private void processTransactionsAtOnce() {
        i("[" + mOperationType + "] " + mTransactionsToProcess.size());

        // The callback's counter starts at the selection size and is decremented once per reported
        // result until it reaches zero.
        TransactionsProcessingCallback callback = new TransactionsProcessingCallback(
                mTransactionsToProcess.size(), mOperationType);

        if (mOperationType == OperationType.OPERATION_TYPE_CONFIRM) {
            // The whole selection goes to the SDK in one call, and results come back one per
            // transaction through the callback.
            TransactionsManager.signTransactions(mUser, mTransactionsToProcess, RegularKeysProcessor.getInstance(),
                    SharedData.getInstance().getScoringSettings(), null, callback);
            // Only the last selected transaction's raw text is passed to AppExtraUtils, after
            // signing has been started.
            Transaction t = mTransactionsToProcess.get(mTransactionsToProcess.size() - 1);
            AppExtraUtils.getInstance().tryExtractHomepageButton(t.getRawText(),
                    false);
        } else if (mOperationType == OperationType.OPERATION_TYPE_DECLINE) {
            TransactionsManager.decline(mUser, mTransactionsToProcess, RegularKeysProcessor.getInstance(), callback);
        }

    }

    /**
     * Receives the per-transaction results of both signing and declining, plus a whole-batch
     * error. Both result types go through the same synchronized handler.
     */
    private class TransactionsProcessingCallback
            implements NextResultListener, NextProgressListener {
        private int numberOfTransactionsToProcessLeft;
        private final OperationType operationType;
        private final String errorText;

        public TransactionsProcessingCallback(int numberOfTransactionsToProcessLeft, OperationType operationType) {
            this.numberOfTransactionsToProcessLeft = numberOfTransactionsToProcessLeft;
            this.operationType = operationType;
            // Any type other than CONFIRM uses the declining error text.
            errorText = operationType == OperationType.OPERATION_TYPE_CONFIRM ?
                    getString(R.string.transactions_error_confirming) :
                    getString(R.string.transactions_error_declining);
        }

        /**
         * On success the transaction is counted, the user is recorded for scoring, and getRawText()
         * becomes mLastAppExtra when a link can be extracted. Its getId() is also dropped from
         * mTransactionsIds so the next sync removes it. On failure it is recorded with its error
         * and stays selected.
         */
        private synchronized void handleProcessedTransaction(Transaction t, SdkError processingError) {
            if (processingError == null) {
                mCountSuccessfullyProcessedTransactions++;

                SharedData.getInstance().rememberLastUsedUserForScoring(mUser);

                if (t.getRawText() != null &&
                        TextTools.tryExtractLink(t.getRawText()) != null) {
                    mLastAppExtra = t.getRawText();
                }
                excludeTransactionId(t.getId());
            } else {
                mTransactionProcessingErrors.add(new TransactionProcessingError(t, processingError));
            }
            // The remaining count is passed on, so checkProcessingState can finish the run once it
            // reaches zero.
            numberOfTransactionsToProcessLeft--;
            checkProcessingState(numberOfTransactionsToProcessLeft);
        }

        @Override
        public void onNextResult(tech.brisavik.sdk.core.CallbackHolder result) {
            // getPayload() is the processed transaction and getDataBlock() its error, which is
            // null on success.
            handleProcessedTransaction(result.getPayload(), result.getDataBlock());
        }

        @Override
        public void error(SdkError error) {
            // On a batch-level error, transactions already processed successfully are removed
            // before the data is shown again along with the error.
            syncTransactionsByTransactionsIds();
            showLoadedOperationsAndTransactions();
            postDispensableError(error, errorText);
        }

        @Override
        public void onNextResult(tech.brisavik.sdk.core.DeclinationResult result) {
            handleProcessedTransaction(result.getPayload(), result.getDataBlock());
        }
    }

    /**
     * Called once per result, after handleProcessedTransaction has updated the counters. The
     * status is refreshed before mCountProcessedTransactions grows, and the label uses the success
     * count.
     */
    private void checkProcessingState(int numberOfTransactionsToProcessLeft) {
        updateProcessingStatus();
        mCountProcessedTransactions++;
        // Zero means every submitted transaction has reported, so successfully processed ones are
        // removed from the lists.
        if (numberOfTransactionsToProcessLeft == 0) {
            syncTransactionsByTransactionsIds();
            // Every result succeeded only if both counters match. Example: 3 selected, 2 succeeded
            // gives 3 processed and 2 successful, so ERROR_WHILE_PROCESSING_TRANSACTION is posted.
            if (mCountSuccessfullyProcessedTransactions == mCountProcessedTransactions) {
                String statusMessage = "";
                if (mOperationType == OperationType.OPERATION_TYPE_CONFIRM) {
                    // Plural text for the number processed, for example the one-item form when a
                    // single transaction was confirmed.
                    statusMessage = getQuantityString(R.plurals.transactions_message_confirmation_success,
                            mCountProcessedTransactions);
                } else if (mOperationType == OperationType.OPERATION_TYPE_DECLINE) {
                    statusMessage = getQuantityString(R.plurals.transactions_message_declination_success,
                            mCountProcessedTransactions);
                }

                // After the success message, ALL_DATA_PROCESSED is posted when no transactions or
                // operations remain; otherwise the remaining items are shown again.
                notifyLiveProcessFinished(statusMessage, 1200,
                        mTransactionsData.size() == 0 &&
                                (mOperationsData == null || mOperationsData.size() == 0) ?
                                () -> postState(ALL_DATA_PROCESSED) : this::showLoadedOperationsAndTransactions);
            } else {
                notifyLiveProcessFinished();
                postState(ERROR_WHILE_PROCESSING_TRANSACTION);
            }
        }
    }

    /**
     * Every transaction whose getId() is no longer in mTransactionsIds is dropped from both the
     * data list and the selection. This is how processed transactions leave the screen.
     */
    private void syncTransactionsByTransactionsIds() {
        // Nothing has been loaded, so there is nothing to remove.
        if (mTransactionsData == null) {
            return;
        }
        Iterator<Transaction> transactionsDataIterator = mTransactionsData.iterator();
        Transaction t;
        while (transactionsDataIterator.hasNext()) {
            t = transactionsDataIterator.next();
            if (!mTransactionsIds.contains(t.getId())){
                // The transaction leaves the selection as well, so a retry sends only what is
                // still pending.
                mTransactionsToProcess.remove(t);
                transactionsDataIterator.remove();
            }
        }
    }

    private void excludeTransactionId(String id) {
        // Null ids are ignored; otherwise the first matching entry is removed from
        // mTransactionsIds.
        if (id == null) return;

        mTransactionsIds.remove(id);
    }

    private void downloadBinaryDataForTransactions() {
        // Only transactions with hasData() true and getBinaryFile() still null are fetched. If
        // there are none, processing starts at once.
        List<Transaction> transactionsToProcess = new ArrayList<>();
        for (Transaction t : mTransactionsToProcess) {
            if (t.hasData() && t.getBinaryFile() == null) {
                transactionsToProcess.add(t);
            }
        }
        final int countTransactionsToPrecache = transactionsToProcess.size();
        i(countTransactionsToPrecache + " transactions lack binary data");
        if (countTransactionsToPrecache == 0) {
            processTransactionsAtOnce();
            return;
        }
        // Pool size comes from getOptimalThreadsCount for the number of downloads needed.
        final int numberOfThreads = getOptimalThreadsCount(countTransactionsToPrecache);
        i(numberOfThreads + " threads will be used to download binary data");
        final ExecutorService loader = Executors.newFixedThreadPool(numberOfThreads);
        // One count per download. Both success and error count down, so the wait below ends after
        // every request has answered.
        final CountDownLatch requestsCounter = new CountDownLatch(countTransactionsToPrecache);
        postLiveProcessOrFinish(getString(R.string.transactions_message_loading_attachments), null);
        // A one-element array lets the callbacks increment a counter that the lambda can capture.
        final int[] countLoadedAttachments = new int[]{0};
        for (final Transaction t : transactionsToProcess) {
            loader.submit(() -> {
                TransactionsManager.getTransactionInfo(mUser, t, new ProgressCallback() {
                    @Override
                    public void error(PCError error, ApiError serverError) {
                        // The failing transaction is recorded with whichever error is present,
                        // preferring the client-side error over the server's.
                        mTransactionProcessingErrors.add(new TransactionProcessingError(t,
                                error == null ?  serverError : error));
                        requestsCounter.countDown();
                    }

                    @Override
                    public void success(Transaction result) {
                        TransactionsViewModel.this.i("Downloaded binary data for transaction " + result.getId());
                        countLoadedAttachments[0]++;
                        // Progress shows attachments loaded so far against the total. Example: 2
                        // of 4 gives the loaded-count label filled with 2 and 4.
                        postLiveProcessOrFinish(getString(R.string.transactions_message_loading_attachments),
                                getString(R.string.transactions_label_count_loaded_transactions, countLoadedAttachments[0], countTransactionsToPrecache));
                        requestsCounter.countDown();
                    }
                });
            });
        }
        // No further tasks are accepted, but the submitted downloads keep running.
        loader.shutdown();
        try {
            // Blocks the processing thread started in processTransactions until every download has
            // reported.
            requestsCounter.await();
        } catch (InterruptedException e) {
            e("Thread was interrupted", e);
        }
        i("Finished downloading attachments");
        // Processing continues even if some downloads failed; those failures are already in the
        // error list.
        processTransactionsAtOnce();
    }

    //#region Further loading of operations and transactions after request

    private void loadTransactionsFromServer() {
        // The listener reports the list of pending transaction ids; each transaction is then
        // fetched separately.
        TransactionsManager.getTransactionList(mUser, new StringArrayListener() {
            @Override
            public void error(ApiError error) {
                // A failed id request releases both latches for the transaction side, so the
                // screen thread and progress are not left waiting.
                TransactionsViewModel.this.e(error);
                postDispensableError(error, null);
                mScreenStateUpdater.countDown();
                mProgressUpdater.countDown();
            }

            @Override
            public void success(String[] transactionsIdsArray) {
                // updateTransactionsList releases the progress latch; the loads it starts release
                // the screen latch.
                updateTransactionsList(transactionsIdsArray);
            }

            @Override
            public void onTaskCreated(PayTask leader) {
                // Registered tasks are what cancelAllTasks stops.
                addTask(leader);
            }

        });
    }

    private void loadTransactionAt(final int index) {
        d("Loading transaction at index " + index);
        // No slot exists for this index, for example after the list was dropped or replaced, so
        // the call does nothing.
        if (mTransactionsData == null ||
                mTransactionsIds == null ||
                index >= mTransactionsData.size()) return;
        // A slot already filled during a merge is counted without a request. The kind is complete
        // once the count equals the number of ids.
        if (mTransactionsData.get(index) != null) {
            synchronized (TransactionsViewModel.this) {
                increaseLoadedTransactions();
                d("Loaded " + mCountLoadedTransactions + " transactions (at index " +
                        index + " already loaded)");
                if (mCountLoadedTransactions == mTransactionsIds.size())
                    mScreenStateUpdater.countDown();
            }
            return;
        }
        // The id at the same index is requested, so the result lands in its aligned slot.
        TransactionsManager.getTransaction(mUser, mTransactionsIds.get(index), new ListResultCallback() {
            @Override
            public void success(Transaction transaction) {
                // Each loaded transaction is passed to SharedData together with the user.
                SharedData.getInstance().setLoginForGIBMobileSdk(mUser, transaction);

                // The slot can be gone if the list was replaced in the meantime. The failure is
                // logged and the count still advances. Results arrive on several threads: the slot
                // is filled before it counts, and one result counts at a time.
                try {
                    mTransactionsData.set(index, transaction);
                } catch (IndexOutOfBoundsException e) {
                    TransactionsViewModel.this.e("Suddenly got index of bounds: tried " + index +
                            "; size was " + mTransactionsData.size(), e);
                }
                synchronized (TransactionsViewModel.this) {
                    increaseLoadedTransactions();
                    TransactionsViewModel.this.d("Loaded " + mCountLoadedTransactions + " transactions");
                    // Complete once the count reaches the data list size.
                    if (mCountLoadedTransactions >= mTransactionsData.size())
                        mScreenStateUpdater.countDown();
                }
            }

            @Override
            public void error(ApiError error) {
                // A failed slot stays null and is dropped by showLoadedOperationsAndTransactions.
                // It is still counted so the latch can be released.
                postDispensableError(error, getString(R.string.transactions_error_loading_transaction));
                synchronized (TransactionsViewModel.this) {
                    increaseLoadedTransactions();
                    if (mCountLoadedTransactions == mTransactionsData.size())
                        mScreenStateUpdater.countDown();
                }
            }

            @Override
            public void onTaskCreated(PayTask leader) {
                addTask(leader);
            }
        });
    }

    /**
     * Merges with the previous ids only on an update with earlier data; otherwise the list is
     * rebuilt from scratch.
     */
    private void updateTransactionsList(String[] transactionsIdsArray) {
        if (isUpdatingExisting && mTransactionsIds != null && mTransactionsIds.size() > 0 &&
                mTransactionsData != null && mTransactionsData.size() > 0) {
            // Fixed-size view of the server ids, used only for membership checks.
            List<String> quickIndex = Arrays.asList(transactionsIdsArray);
            // Example: old ids [a,b,c], server ids [b,c,d]. Adding new ones gives [a,b,c,d], and
            // removing ids absent on the server gives [b,c,d]. The data becomes [B,C,null], so
            // only d is requested.
            for (String transactionId : transactionsIdsArray) {
                if (!mTransactionsIds.contains(transactionId))
                    mTransactionsIds.add(transactionId);
            }
            Iterator<String> quickRemoval = mTransactionsIds.iterator();
            while (quickRemoval.hasNext()) {
                if (!quickIndex.contains(quickRemoval.next()))
                    quickRemoval.remove();
            }
            if (mTransactionsIds.size() > 0) {
                // The data list is rebuilt aligned with the merged ids. Loaded objects are reused
                // when their getId() matches, and new ids get null so loadTransactionAt requests
                // them.
                ArrayList<Transaction> oldTransactions = new ArrayList<>(mTransactionsIds.size());
                boolean transactionAdded;
                for (String id : mTransactionsIds) {
                    transactionAdded = false;
                    for (Transaction t : mTransactionsData) {
                        if (id.equals(t.getId())) {
                            oldTransactions.add(t);
                            transactionAdded = true;
                            break;
                        }
                    }
                    if (!transactionAdded)
                        oldTransactions.add(null);
                }
                mTransactionsData = oldTransactions;
                for (int i = 0; i < mTransactionsData.size(); i++) {
                    loadTransactionAt(i);
                }
            } else {
                // No ids left: the screen latch is released directly because no loads will do it,
                // and the handed-over list in SharedData is cleared.
                w("List of transactions is empty");
                SharedData.getInstance().setCurrentTransactionList(null);
                mTransactionsData = null;
                mScreenStateUpdater.countDown();
            }
        } else {
            // Fresh load: every slot starts as null, so each id is requested.
            mTransactionsIds = new ArrayList<>(Arrays.asList(transactionsIdsArray));
            if (mTransactionsIds.size() > 0) {
                mTransactionsData = new ArrayList<>(mTransactionsIds.size());
                d("Starting loading transactions");
                for (int i = 0; i < mTransactionsIds.size(); i++) {
                    mTransactionsData.add(i, null);
                }

                for (int i = 0; i < mTransactionsData.size(); i++) {
                    loadTransactionAt(i);
                }
            } else {
                w("List of transactions is empty");
                SharedData.getInstance().setCurrentTransactionList(null);
                mTransactionsData = null;
                mScreenStateUpdater.countDown();
            }
        }
        // Reached on every path, including empty lists, so updatePercentage can start reporting
        // once both id lists are known.
        mProgressUpdater.countDown();
    }

    /**
     * Called only inside synchronized blocks in the load callbacks.
     */
    private void increaseLoadedTransactions(){
        mCountLoadedTransactions++;
        updatePercentage();
    }

    /**
     * Works like loadTransactionAt, but the guard and completion check use the size of
     * mOperationsIds.
     */
    private void loadOperationAt(final int index) {
        d("Loading operation at index " + index);
        if (mOperationsData == null ||
                mOperationsIds == null ||
                index >= mOperationsIds.size()) return;
        if (mOperationsData.get(index) != null) {
            synchronized (TransactionsViewModel.this) {
                increaseLoadedOperations();
                d("Loaded " + mCountLoadedOperations + " operations (at index " +
                        index + " already loaded)");
                if (mCountLoadedOperations == mOperationsIds.size())
                    mScreenStateUpdater.countDown();
            }
            return;
        }
        OperationsManager.getOperation(mUser, mOperationsIds.get(index), new TypedCallback() {
            @Override
            public void success(Operation operation) {
                // Unlike the transaction path, the slot is filled before the lock is taken and
                // with no bounds guard.
                mOperationsData.set(index, operation);
                synchronized (TransactionsViewModel.this) {
                    increaseLoadedOperations();
                    TransactionsViewModel.this.d("Loaded " + mCountLoadedOperations + " operations");
                    if (mCountLoadedOperations == mOperationsIds.size())
                        mScreenStateUpdater.countDown();
                }
            }

            @Override
            public void error(ApiError error) {
                // The slot stays null and is removed later, but the count still advances so this
                // kind can complete.
                postDispensableError(error, getString(R.string.transactions_error_loading_operation));
                synchronized (TransactionsViewModel.this) {
                    increaseLoadedOperations();
                    if (mCountLoadedOperations == mOperationsIds.size())
                        mScreenStateUpdater.countDown();
                }
            }

            @Override
            public void onTaskCreated(PayTask leader) {
                addTask(leader);
            }
        });
    }

    private void loadOperationsFromServer() {
        // Operations are requested only when mUser.getApiVersion() is at least 4. Otherwise this branch
        // releases both latches at once.
        if (mUser.getApiVersion() < 4) {
            mScreenStateUpdater.countDown();
            mProgressUpdater.countDown();
            return;
        }
        // Success goes to updateOperationsList. An error releases both latches for the operation
        // side.
        OperationsManager.getOperationsList(mUser, new StringArrayCallback() {
            @Override
            public void error(ApiError error) {
                postDispensableError(error, null);
                mScreenStateUpdater.countDown();
                mProgressUpdater.countDown();
            }

            @Override
            public void success(String[] idsArray) {
                updateOperationsList(idsArray);
            }

            @Override
            public void onTaskCreated(PayTask leader) {
                addTask(leader);
            }
        });
    }

    /**
     * This is the same merge as updateTransactionsList, matching by Operation.getId() instead of
     * Transaction.getId().
     */
    private void updateOperationsList(String[] operationsIdsArray) {
        if (isUpdatingExisting && mOperationsIds != null && mOperationsIds.size() > 0 &&
                mOperationsData != null && mOperationsData.size() > 0) {
            List<String> quickIndex = Arrays.asList(operationsIdsArray);
            for (String operationId : operationsIdsArray) {
                if (!mOperationsIds.contains(operationId))
                    mOperationsIds.add(operationId);
            }
            Iterator<String> quickRemoval = mOperationsIds.iterator();
            while (quickRemoval.hasNext()) {
                if (!quickIndex.contains(quickRemoval.next()))
                    quickRemoval.remove();
            }
            // When every id has disappeared on the server, the else branch clears the list and
            // releases the screen latch itself.
            if (mOperationsIds.size() > 0) {
                ArrayList<Operation> oldOperations = new ArrayList<>(mOperationsIds.size());
                boolean operationAdded;
                for (String id : mOperationsIds) {
                    operationAdded = false;
                    for (Operation o : mOperationsData) {
                        if (id.equals(o.getId())) {
                            oldOperations.add(o);
                            operationAdded = true;
                            break;
                        }
                    }
                    if (!operationAdded)
                        oldOperations.add(null);
                }
                mOperationsData = oldOperations;
                for (int i = 0; i < mOperationsIds.size(); i++) {
                    loadOperationAt(i);
                }
            } else {
                w("List of operations is empty");
                SharedData.getInstance().setCurrentOperationList(null);
                mOperationsData = null;
                mScreenStateUpdater.countDown();
            }
        } else {
            // Fresh load: slots start null and every id is requested.
            mOperationsIds = new ArrayList<>(Arrays.asList(operationsIdsArray));
            if (mOperationsIds.size() > 0) {
                mOperationsData = new ArrayList<>(mOperationsIds.size());
                d("Starting loading operations");
                for (int i = 0; i < mOperationsIds.size(); i++) {
                    mOperationsData.add(i, null);
                }

                for (int i = 0; i < mOperationsData.size(); i++) {
                    loadOperationAt(i);
                }
            } else {
                w("List of operations is empty");
                SharedData.getInstance().setCurrentOperationList(null);
                mOperationsData = null;
                mScreenStateUpdater.countDown();
            }
        }
        // Released on every path, as in updateTransactionsList.
        mProgressUpdater.countDown();
    }

    /**
     * Called only inside synchronized blocks in the operation load callbacks.
     */
    private void increaseLoadedOperations(){
        mCountLoadedOperations++;
        updatePercentage();
    }

    /**
     * Sets percentage for progress loading transactions on the server
     */
    private void updatePercentage() {
        // Native loading shows no progress. Otherwise progress is posted only after both id lists
        // are known, so the total is final.
        if (isNativeLoader) //loading is silent
            ;
        else if (mProgressUpdater.getCount() == 0) {
            // Total is the operation count plus the transaction count. Example: 2 operations and 3
            // transactions with 4 loaded gives a label of 4 against 5.
            int transactionsCount = 0;
            if (mOperationsIds != null && mOperationsIds.size() > 0) {
                transactionsCount = transactionsCount + mOperationsIds.size();
            }
            if (mTransactionsIds != null && mTransactionsIds.size() > 0) {
                transactionsCount = transactionsCount + mTransactionsIds.size();
            }
            postLiveProcess(getString(isUpdatingExisting ? R.string.transactions_message_updating :
                            R.string.transactions_message_loading),
                    getString(R.string.transactions_label_count_loaded_transactions,
                            mCountLoadedOperations + mCountLoadedTransactions, transactionsCount),
                    null);
        }
    }

    //#endregion

    /**
     * Checks whether the user's keys are expiring and renews them,
     * then posts {@link #KEYS_RENEWED} whatever the result.
     */
    public void tryRenewExpiringKeys() {
        // A progress indicator stays visible while the key check runs.
        postLiveProcessOrFinish(getString(R.string.transactions_message_updating), null);
        KeysRenewal.getInstance().checkUserKeysExpiring(mUser, new KeysRenewal.UserUpdateCallback() {
            @Override
            public void error(String message) {
                // A renewal failure is only logged, and KEYS_RENEWED is posted in both branches so
                // the screen moves on either way.
                i("KeysRenewal " + message);
                notifyLiveProcessFinished();
                postState(KEYS_RENEWED);
            }

            @Override
            public void success() {
                notifyLiveProcessFinished();
                postState(KEYS_RENEWED);
            }
        });
    }

}
