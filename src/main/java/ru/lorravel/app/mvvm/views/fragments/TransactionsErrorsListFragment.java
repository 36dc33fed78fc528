/*
 * Lists transactions that failed processing for any AbstractViewModelWithTransactionErrors.
 * initializeViews falls back to the previous screen when the error list is null. Otherwise it
 * fills two summary labels, worded by operation type, and binds the errors to a RecyclerView
 * adapter that is created once and refreshed on later calls. The back button reports a state code
 * to the view model, chosen by host activity and view model type.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentTransactionsWithErrorsBinding;
import ru.lorravel.app.mvvm.models.OperationType;
import ru.lorravel.app.mvvm.viewmodels.AbstractViewModelWithTransactionErrors;
import ru.lorravel.app.mvvm.viewmodels.OperationViewModel;
import ru.lorravel.app.mvvm.views.activities.TransactionsActivity;
import ru.lorravel.app.mvvm.views.adapters.TransactionErrorsAdapter;
import ru.lorravel.app.utils.ViewEditor;

public class TransactionsErrorsListFragment extends AbstractPayControlFragment<FragmentTransactionsWithErrorsBinding, AbstractViewModelWithTransactionErrors> {
    /**
     * Kept across initializeViews calls, so later calls only swap items through updateItems
     * instead of replacing the adapter.
     */
    private TransactionErrorsAdapter mAdapter;

    @Override
    public View[] getCustomizableViews() {
        return new View[]{
                mBinding.buttonBack
        };
    }

    @Override
    protected FragmentTransactionsWithErrorsBinding getViewBinding(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return FragmentTransactionsWithErrorsBinding.inflate(layoutInflater, viewGroup, false);
    }

    @Override
    protected void initializeViews() {
        // A null list leaves nothing to show: the host's back handling runs and the method returns
        // before any view is touched.
        if (
            mViewModel.getTransactionProcessingErrors() == null
        ) {
            e("List of transaction error is null, cannot show anything");
            getHostActivity().onBackPressed();
            return;
        }
        mBinding.recyclerViewErrors.setLayoutManager(new LinearLayoutManager(getActivity()));
        mBinding.recyclerViewErrors.setHasFixedSize(true);

        mBinding.buttonBack.setOnClickListener(
                (View view) -> {
                    ViewEditor.getInstance().registerClick(view, "Back button on list of transaction errors");
                    // The host activity is checked first. Under TransactionsActivity, state 2 is
                    // posted whatever the view model is; otherwise 1 is posted only for an
                    // OperationViewModel, and any other combination just logs the click.
                    if (getActivity() instanceof TransactionsActivity) {
                        mViewModel.postState(2);
                    } else if (mViewModel instanceof OperationViewModel){
                        mViewModel.postState(1);
                    }
                }
        );
        int countMessagesToProcess = mViewModel.getTransactionProcessingErrors().size();
        // The total is successes plus failures. For example, 3 confirmed and 2 failed give 5, so
        // the processed label gets quantity 5 with arguments 3 and 5, and the failed label gets 2.
        int countTotalTransactions = mViewModel.getCountOfSuccessfullyProcessedTransactions() + mViewModel.getTransactionProcessingErrors().size();
        // The processed label is shown only when at least one transaction succeeded.
        if (mViewModel.getCountOfSuccessfullyProcessedTransactions() > 0) {
            // Confirm and decline have their own wording; any other type, including null, uses the
            // generic processed plural.
            int pluralProcessedItems =
                    mViewModel.getOperationType() == OperationType.OPERATION_TYPE_CONFIRM
                    ? R.plurals.transactions_label_count_confirmed_transactions
                    : mViewModel.getOperationType() == OperationType.OPERATION_TYPE_DECLINE
                    ? R.plurals.transactions_label_count_declined_transactions
                    : R.plurals.transactions_label_count_processed_transactions;
            mBinding.labelProcessedItems.setVisibility(View.VISIBLE);
            // The plural form is picked by the total count, not by the success count.
            mBinding.labelProcessedItems.setText(
                    getResources().getQuantityString(
                            pluralProcessedItems,
                            countTotalTransactions,
                            mViewModel.getCountOfSuccessfullyProcessedTransactions(),
                            countTotalTransactions
                    )
            );
        } else {
            mBinding.labelProcessedItems.setVisibility(View.GONE);
        }
        // The same three-way choice applies to the failure wording. The failure count serves as
        // both the plural quantity and the format argument.
        int pluralNotProcessedItems =
                mViewModel.getOperationType() == OperationType.OPERATION_TYPE_CONFIRM
                ? R.plurals.transactions_label_count_not_confirmed_transactions
                : mViewModel.getOperationType() == OperationType.OPERATION_TYPE_DECLINE
                ? R.plurals.transactions_label_count_not_declined_transactions
                : R.plurals.transactions_label_count_not_processed_transactions;
        mBinding.labelNotProcessedItems.setText(
                getResources().getQuantityString(
                        pluralNotProcessedItems,
                        countMessagesToProcess,
                        countMessagesToProcess
                )
        );
        if (
                mAdapter == null
        ) {
            mAdapter = new TransactionErrorsAdapter(mViewModel.getTransactionProcessingErrors(), this);
            mBinding.recyclerViewErrors.setAdapter(mAdapter);
        } else {
            mAdapter.updateItems(mViewModel.getTransactionProcessingErrors());
        }
    }
}
