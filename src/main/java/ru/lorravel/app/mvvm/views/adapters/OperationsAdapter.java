/*
 * Lists operations, one row each, showing how many transactions the operation holds and, when
 * present, a preview of its reference text. Tapping a row puts the chosen operation and the
 * adapter's whole item list into SharedData and then asks the host TransactionsActivity to open
 * the operation for the view model's user. The adapter keeps no per-row state of its own.
 */
package ru.lorravel.app.mvvm.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.ItemOperationBinding;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.views.activities.TransactionsActivity;
import ru.lorravel.app.mvvm.views.fragments.TransactionsListFragment;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.ViewEditor;

import tech.brisavik.sdk.core.Operation;

public class OperationsAdapter extends AbstractPayControlAdapter<Operation, TransactionsListFragment, ItemOperationBinding, OperationsAdapter.ViewHolder> {

    public OperationsAdapter(ArrayList<Operation> items, TransactionsListFragment fragment) {
        super(items, fragment);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(ItemOperationBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OperationsAdapter.ViewHolder holder, int position) {
        Operation item = mItems.get(position);

        // For example, an operation with 3 transactions passes 3, and the plural resource picks
        // the matching form for that number.
        int transactionsCount = item.getTransactions().size();
        // The plural form is picked from the size of getTransactions(); a count of 0 is passed
        // through as well.
        holder.mBinding.labelOperationItemTransactionsCount.setText(getQuantityString(R.plurals.transactions_label_count_transactions_in_operation, transactionsCount));
        // The description is shown only for a non-null, non-empty getReference(). The else branch
        // hides it so a recycled row does not keep the previous row's visibility.
        if (item.getReference() != null && !item.getReference().isEmpty()) {
            holder.mBinding.labelOperationItemDescription.setVisibility(View.VISIBLE);
            TextTools.makeBestFitTransactionPreview(holder.mBinding.labelOperationItemDescription,
                    item.getReference(), item.getState(), false);
        } else {
            holder.mBinding.labelOperationItemDescription.setVisibility(View.GONE);
        }

        // The click target is layoutOperationItem, not the binding root, so only taps inside that
        // layout open the operation.
        holder.mBinding.layoutOperationItem.setOnClickListener((view) -> {
            ViewEditor.getInstance().registerClick(view, "Open operation from operations list " + item.getId());
            SharedData.getInstance().setCurrentOperation(item);
            // The full list is stored next to the chosen operation, so the opened screen gets both
            // the selection and its neighbours in list order.
            SharedData.getInstance().setCurrentOperationList(mItems);
            ((TransactionsActivity)mFragment.getHostActivity()).openOperation(mFragment.getViewModel().getUser());
        });

        // The base bind runs after the count, description and listener are set for this position.
        super.onBindViewHolder(holder, position);
    }

    public static class ViewHolder extends AbstractPayControlViewHolder<ItemOperationBinding> {
        public ViewHolder(ItemOperationBinding binding) {
            super(binding);
        }
    }
}
