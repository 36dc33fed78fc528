/*
 * Connects a TransactionViewModel to CheckHandleCallback so that a valid handle calls
 * runShowOfflineCode, which builds the offline code, starts its timer and posts
 * OFFLINE_CODE_IS_READY. The credentials and quiet-request hooks use the CheckHandleCallbacks
 * defaults.
 */
package ru.lorravel.app.mvvm.viewmodels;

public final class TransactionHandleCallback implements AbstractViewModelWithUser.CheckHandleCallback {
    public final TransactionViewModel transactionViewModel;

    public TransactionHandleCallback(TransactionViewModel transactionViewModel) {
        this.transactionViewModel = transactionViewModel;
    }

    @Override
    public final void onHandleValid() {
        TransactionViewModel.runShowOfflineCode(transactionViewModel);
    }

    @Override
    public void onCredentialsRequested() {
        CheckHandleCallbacks.requestCredentials(this);
    }

    @Override
    public boolean performOnlineRequestQuietly() {
        return CheckHandleCallbacks.performOnlineRequestQuietly(this);
    }
}
