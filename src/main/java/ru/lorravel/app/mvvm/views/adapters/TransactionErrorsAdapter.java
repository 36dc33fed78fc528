/*
 * Lists transactions that failed processing. Each row shows the transaction's preview, an
 * attachment marker and the error text built by TextTools.getErrorText. Tapping a row stores the
 * whole TransactionProcessingError in SharedData and opens it through whichever host activity the
 * fragment is in. TransactionsActivity opens it directly, while OperationActivity also gets the
 * view model's operation type as the "data_operation_type" extra. The holder exposes the error
 * label as its customizable view.
 */
package ru.lorravel.app.mvvm.views.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import ru.lorravel.app.databinding.ItemTransactionErrorBinding;
import ru.lorravel.app.mvvm.models.TransactionProcessingError;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.views.activities.OperationActivity;
import ru.lorravel.app.mvvm.views.activities.TransactionsActivity;
import ru.lorravel.app.mvvm.views.fragments.TransactionsErrorsListFragment;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.ViewEditor;

import tech.brisavik.sdk.core.Transaction;

public class TransactionErrorsAdapter extends AbstractPayControlAdapter<TransactionProcessingError, TransactionsErrorsListFragment, ItemTransactionErrorBinding, TransactionErrorsAdapter.ViewHolder> {
    public TransactionErrorsAdapter(ArrayList<TransactionProcessingError> items, TransactionsErrorsListFragment fragment) {
        super(items, fragment);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(ItemTransactionErrorBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TransactionProcessingError item = mItems.get(position);
        Transaction transaction = item.getTransaction();

        // Here the text label depends only on getPayload() being non-null. The attachment label
        // uses the same hasData()-and-not-CSR rule as the other transaction lists.
        holder.mBinding.labelTransactionText.setVisibility(transaction.getPayload() != null ? View.VISIBLE : View.GONE);
        // Unlike the text label, this flag ignores whether a payload exists, so a row can show the
        // attachment marker with no text preview.
        holder.mBinding.labelTransactionAttachment.setVisibility(transaction.hasData() && transaction.getKind() != Transaction.TransactionKind.CSR ? View.VISIBLE : View.GONE);
        // The error text is set on every bind, so a recycled row never keeps the previous item's
        // error.
        holder.mBinding.labelErrorText.setText(TextTools.getErrorText(item.getError()));
        // The preview is built only when there is a payload, which matches the visibility just set
        // for the text label.
        if (transaction.getPayload() != null) {
            TextTools.makeBestFitTransactionPreview(holder.mBinding.labelTransactionText, transaction);
        }

        holder.mBinding.getRoot().setOnClickListener((view) -> {
            ViewEditor.getInstance().registerClick(view, "Opening transaction from errors list " + item.getTransaction().getId());
            SharedData.getInstance().setCurrentTransactionProcessingError(item);
            // The host is checked with getActivity() at tap time. If it is neither
            // TransactionsActivity nor OperationActivity, the tap only logs the click and stores
            // the error in SharedData.
            if (mFragment.getActivity() instanceof TransactionsActivity) {
                ((TransactionsActivity)mFragment.getActivity()).openTransaction(mFragment.getViewModel().getUser());
            } else if (mFragment.getActivity() instanceof OperationActivity) {
                Intent intent = new Intent();
                // Inside an operation, the action type comes from the view model rather than from
                // the row, so every error row in that screen passes the same type.
                intent.putExtra("data_operation_type", mFragment.getViewModel().getOperationType());
                ((OperationActivity)mFragment.getActivity()).openTransaction(mFragment.getViewModel().getUser(), intent);
            }
        });

        super.onBindViewHolder(holder, position);
    }

    public static class ViewHolder extends AbstractPayControlViewHolder<ItemTransactionErrorBinding> {
        public ViewHolder(ItemTransactionErrorBinding binding) {
            super(binding);
        }

        /**
         * Returns only labelErrorText to the base holder, so the transaction text and attachment
         * labels are left out.
         */
        @Override
        public View[] getCustomizableViews() {
            return new View[] {
                    mBinding.labelErrorText
            };
        }
    }
}
