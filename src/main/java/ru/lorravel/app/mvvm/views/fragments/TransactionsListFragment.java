/*
 * Shows two lists from TransactionsViewModel, pending operations and pending transactions, with a
 * confirm/decline pane that acts on the transactions as a batch. initializeViews wires the buttons
 * and pull-to-refresh, then calls updateData. updateData is public so it can run again when data
 * changes; each adapter is built on the first non-empty data and updated in place afterwards.
 * Pull-to-refresh hides and disables the buttons until stopRefreshing, which updateData calls
 * while a refresh is running.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentTransactionsListBinding;
import ru.lorravel.app.mvvm.models.OperationType;
import ru.lorravel.app.mvvm.viewmodels.TransactionsViewModel;
import ru.lorravel.app.mvvm.views.adapters.OperationsAdapter;
import ru.lorravel.app.mvvm.views.adapters.TransactionsAdapter;

public class TransactionsListFragment extends AbstractPayControlFragment<FragmentTransactionsListBinding, TransactionsViewModel> {
    /**
     * Each adapter stays null until its list first has items, then is reused for the fragment's
     * lifetime.
     */
    private TransactionsAdapter mTransactionsAdapter;
    private OperationsAdapter mOperationsAdapter;
    @Override
    public View[] getCustomizableViews() {
        return new View[]{
            mBinding.layoutConfirmationPane.buttonConfirm,
            mBinding.layoutConfirmationPane.buttonDecline
        };
    }

    @Override
    protected FragmentTransactionsListBinding getViewBinding(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return FragmentTransactionsListBinding.inflate(layoutInflater, viewGroup, false);
    }

    @Override
    protected void initializeViews() {
        // The buttons pass only an operation type to processTransactions; no item list is given
        // here.
        mBinding.layoutConfirmationPane.buttonConfirm.setOnClickListener(
                (View view) -> mViewModel.processTransactions(OperationType.OPERATION_TYPE_CONFIRM)
        );
        mBinding.layoutConfirmationPane.buttonDecline.setOnClickListener(
                (View view) -> mViewModel.processTransactions(OperationType.OPERATION_TYPE_DECLINE)
        );
        // Data is bound before the refresh listener is attached, so the first display does not
        // wait for a refresh.
        updateData();
        mBinding.layoutRefreshableArea.setOnRefreshListener(
                () -> {
                    // While a refresh runs, both buttons are disabled and made INVISIBLE, which
                    // keeps their space so the pane does not collapse. The buttons come back in
                    // stopRefreshing.
                    mBinding.layoutConfirmationPane.buttonConfirm.setEnabled(false);
                    mBinding.layoutConfirmationPane.buttonDecline.setEnabled(false);
                    mBinding.layoutConfirmationPane.buttonConfirm.setVisibility(View.INVISIBLE);
                    mBinding.layoutConfirmationPane.buttonDecline.setVisibility(View.INVISIBLE);
                    mViewModel.updateTransactions(true, true);
                }
        );
    }

    /**
     * Undoes the refresh lock: it ends the spinner, then re-enables and shows both buttons.
     */
    public void stopRefreshing() {
        mBinding.layoutRefreshableArea.setRefreshing(false);
        mBinding.layoutConfirmationPane.buttonConfirm.setEnabled(true);
        mBinding.layoutConfirmationPane.buttonDecline.setEnabled(true);
        mBinding.layoutConfirmationPane.buttonConfirm.setVisibility(View.VISIBLE);
        mBinding.layoutConfirmationPane.buttonDecline.setVisibility(View.VISIBLE);
    }

    public void updateData() {
        // New data ends any running refresh, so the spinner and buttons are restored before the
        // lists are rebuilt.
        if (mBinding.layoutRefreshableArea.isRefreshing()) {
            stopRefreshing();
        }
        // A null or empty list hides the operations view; the existing adapter, if any, is kept
        // unchanged.
        if (
                mViewModel.getOperationsData() == null
                || mViewModel.getOperationsData().isEmpty()
        ) {
            mBinding.recyclerViewOperations.setVisibility(View.GONE);
        } else {
            mBinding.recyclerViewOperations.setVisibility(View.VISIBLE);

            // A new LinearLayoutManager is set on every call that has operations, not only the
            // first.
            mBinding.recyclerViewOperations.setLayoutManager(new LinearLayoutManager(getActivity()));
            if (mOperationsAdapter != null) {
                mOperationsAdapter.updateItems(mViewModel.getOperationsData());
            } else {
                mOperationsAdapter = new OperationsAdapter(mViewModel.getOperationsData(), this);
                mBinding.recyclerViewOperations.setAdapter(mOperationsAdapter);
            }
        }
        if (
            mViewModel.getTransactionsData() == null
            || mViewModel.getTransactionsData().isEmpty()
        ) {
            // With no transactions the confirm/decline pane hides too, since the batch buttons
            // would have nothing to act on.
            mBinding.recyclerViewTransactions.setVisibility(View.GONE);
            mBinding.layoutConfirmationPane.getRoot().setVisibility(View.GONE);
        } else {
            mBinding.recyclerViewTransactions.setVisibility(View.VISIBLE);

            mBinding.recyclerViewTransactions.setLayoutManager(new LinearLayoutManager(getActivity()));
            mBinding.layoutConfirmationPane.getRoot().setVisibility(View.VISIBLE);
            // The confirm label is reset to the confirm-selected wording on each update with
            // transactions.
            mBinding.layoutConfirmationPane.buttonConfirm.setText(R.string.transactions_action_confirm_selected);
            if (mTransactionsAdapter != null) {
                mTransactionsAdapter.updateItems(mViewModel.getTransactionsData());
            } else {
                mTransactionsAdapter = new TransactionsAdapter(mViewModel.getTransactionsData(), this);
                mBinding.recyclerViewTransactions.setAdapter(mTransactionsAdapter);
            }
        }
    }
}
