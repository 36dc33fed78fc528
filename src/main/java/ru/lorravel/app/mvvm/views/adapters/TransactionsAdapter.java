/*
 * Lists transactions with a checkbox on each row that marks it for batch processing. Rows without
 * text show a single attachment layout, and rows with text show a preview plus an optional
 * attachment marker. The checkbox state is read from the view model on each bind and written back
 * to it on each tap, so the view model holds the selection, not the rows. Tapping the row body
 * stores the transaction and the whole list in SharedData, then asks TransactionsActivity to open
 * it for the view model's user.
 */
package ru.lorravel.app.mvvm.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import ru.lorravel.app.databinding.ItemTransactionBinding;
import ru.lorravel.app.mvvm.repository.PCSDKWrapper;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.views.activities.TransactionsActivity;
import ru.lorravel.app.mvvm.views.fragments.TransactionsListFragment;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.ViewEditor;

import tech.brisavik.sdk.core.Transaction;

public class TransactionsAdapter extends AbstractPayControlAdapter<Transaction, TransactionsListFragment, ItemTransactionBinding, TransactionsAdapter.ViewHolder> {

    public TransactionsAdapter(ArrayList<Transaction> items, TransactionsListFragment fragment) {
        super(items, fragment);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(ItemTransactionBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionsAdapter.ViewHolder holder, int position) {
        ms("onBindViewHolder(" + position + ")");

        Transaction transaction = mItems.get(position);

        // An attachment counts only when hasData() is true and the type is not CSR. Without text,
        // the single-attachment layout replaces the text-with-attachment layout.
        boolean hasData = transaction.hasData() && transaction.getKind() != Transaction.TransactionKind.CSR;
        // Exactly one of the three views is visible, or none when there is neither text nor a
        // countable attachment. For example, a CSR transaction with data and no text hides all
        // three.
        if (!PCSDKWrapper.getInstance().isTransactionWithText(transaction)) {
            holder.mBinding.labelTransactionText.setVisibility(View.GONE);
            holder.mBinding.layoutAttachment.setVisibility(View.GONE);
            holder.mBinding.layoutSingleAttachment.setVisibility(hasData ? View.VISIBLE : View.GONE);
        } else {
            holder.mBinding.labelTransactionText.setVisibility(View.VISIBLE);
            holder.mBinding.layoutAttachment.setVisibility(hasData ? View.VISIBLE : View.GONE);
            holder.mBinding.layoutSingleAttachment.setVisibility(View.GONE);
            TextTools.makeBestFitTransactionPreview(holder.mBinding.labelTransactionText, transaction);
        }

        // Only layoutTransaction opens the transaction, so taps on the checkbox are handled by
        // their own listener and do not open the transaction.
        holder.mBinding.layoutTransaction.setOnClickListener((view) -> {
            ViewEditor.getInstance().registerClick(view, "Opening transaction from transactions list " + transaction.getId());
            // The list is stored next to the chosen transaction, so the opened screen gets both
            // the selection and the rest of the list.
            SharedData.getInstance().setCurrentTransaction(transaction);
            SharedData.getInstance().setCurrentTransactionList(mItems);
            ((TransactionsActivity)mFragment.getHostActivity()).openTransaction(mFragment.getViewModel().getUser());
        });

        // The checked state is restored from the view model on every bind; otherwise a recycled
        // row would keep the previous transaction's tick.
        holder.mBinding.checkbox.setChecked(mFragment.getViewModel().isTransactionToBeProcessed(transaction));
        // A click listener is used because the setChecked call on bind does not fire it. By the
        // time it runs, the box has already toggled, so isChecked() gives the new state that is
        // sent to the view model.
        holder.mBinding.checkbox.setOnClickListener((view) -> {
            ViewEditor.getInstance().registerClick(view, "Add/remove transaction to process " + transaction.getId());
            mFragment.getViewModel().updateTransactionsToProcess(transaction, holder.mBinding.checkbox.isChecked());
        });

        // Only the last row shows the extra bottom margin; with 3 items, only position 2 gets
        // VISIBLE.
        holder.mBinding.viewLastItemMargin.setVisibility(position == mItems.size() - 1 ? View.VISIBLE : View.GONE);

        super.onBindViewHolder(holder, position);
    }

    public static class ViewHolder extends AbstractPayControlViewHolder<ItemTransactionBinding> {
        public ViewHolder(ItemTransactionBinding binding) {
            super(binding);
        }

        /**
         * Returns only the checkbox to the base holder, so the text and attachment views are left
         * out.
         */
        @Override
        public View[] getCustomizableViews() {
            return new View[] {
                    mBinding.checkbox
            };
        }
    }
}
