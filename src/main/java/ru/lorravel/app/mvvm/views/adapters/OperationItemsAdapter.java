/*
 * Lists the transactions of one operation, each with a text preview or attachment marker and an
 * actions pane where the user picks an action for that transaction. Each row's chosen action lives
 * in ViewHolder.currentAction. It comes from a one-shot override set by updateActionForTransaction
 * or from the view model's transactions map, and pane changes are written back to the view model.
 * Tapping a row stores the transaction in SharedData and asks OperationActivity to open it,
 * passing the current action as the "data_operation_type" extra.
 */
package ru.lorravel.app.mvvm.views.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.ItemTransactionInOperationBinding;
import ru.lorravel.app.mvvm.models.OperationType;
import ru.lorravel.app.mvvm.repository.PCSDKWrapper;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.viewmodels.OperationViewModel;
import ru.lorravel.app.mvvm.views.activities.OperationActivity;
import ru.lorravel.app.mvvm.views.fragments.OperationFragment;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.ViewEditor;

import tech.brisavik.sdk.core.Transaction;

public class OperationItemsAdapter extends AbstractPayControlAdapter<Transaction, OperationFragment, ItemTransactionInOperationBinding, OperationItemsAdapter.ViewHolder> {

    /**
     * One-shot override set by updateActionForTransaction. The next onBindViewHolder call for the
     * matching transaction consumes it and clears it to null.
     */
    private OperationType lastBroughtType;
    /**
     * Matched case-insensitively against item ids in onBindViewHolder; it is never cleared, so
     * only a non-null lastBroughtType marks an override as pending.
     */
    private String lastBroughtTransactionId;

    public OperationItemsAdapter(ArrayList<Transaction> items, OperationFragment fragment) {
        super(items, fragment);
    }

    // The given action is applied to the matching item on its next bind
    public void updateActionForTransaction(String transactionId, OperationType type) {
        // With a null list nothing is stored and no rebind is requested, so the override is
        // dropped.
        if (mItems != null) {
            int i = 0;
            for (Transaction transaction : mItems) {
                // Only the first matching id is used; if none matches, the override is not stored
                // at all.
                if (transaction.getId().equalsIgnoreCase(transactionId)) {
                    lastBroughtType = type;
                    lastBroughtTransactionId = transactionId;
                    // Requests a rebind of just that position, and that bind consumes the stored
                    // override.
                    notifyItemChanged(i);
                    break;
                }
                i++;
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ms("onCreateViewHolder()");

        return new ViewHolder(ItemTransactionInOperationBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ms("onBindViewHolder(" + position + ")");

        // The type is checked first, so once it is consumed the leftover id no longer matches
        // anything.
        if (lastBroughtType != null && mItems.get(position).getId().equalsIgnoreCase(lastBroughtTransactionId)) {
            holder.currentAction = lastBroughtType;
            lastBroughtType = null;
        } else {
            // The lookup is keyed by the Transaction object and can return null; the pane later
            // treats null as OPERATION_TYPE_CONFIRM.
            holder.currentAction = ((OperationViewModel)mFragment.getViewModel()).getTransactionsMap().get(mItems.get(position));
        }
        holder.transaction = mItems.get(position);

        // An attachment counts only when hasData() is true and the type is not CSR. Without text,
        // the single-attachment layout is used instead of the text-with-attachment layout.
        boolean hasData = holder.transaction.hasData() && holder.transaction.getKind() != Transaction.TransactionKind.CSR;
        if (!PCSDKWrapper.getInstance().isTransactionWithText(holder.transaction)) {
            holder.mBinding.labelTransactionText.setVisibility(View.GONE);
            holder.mBinding.layoutAttachment.setVisibility(View.GONE);
            holder.mBinding.layoutSingleAttachment.setVisibility(hasData ? View.VISIBLE : View.GONE);
        } else {
            holder.mBinding.labelTransactionText.setVisibility(View.VISIBLE);
            holder.mBinding.layoutAttachment.setVisibility(hasData ? View.VISIBLE : View.GONE);
            holder.mBinding.layoutSingleAttachment.setVisibility(View.GONE);
            TextTools.makeBestFitTransactionPreview(holder.mBinding.labelTransactionText, holder.transaction);
        }

        // The listener reads holder.currentAction when tapped, not when bound, so an action picked
        // in the pane after binding is the one passed to the opened screen.
        holder.mBinding.getRoot().setOnClickListener((view) -> {
            ViewEditor.getInstance().registerClick(view, "Opening transaction from operation " + holder.transaction.getId());
            Intent intent = new Intent();
            intent.putExtra("data_operation_type", holder.currentAction);
            // The transaction goes into SharedData before openTransaction is called, so it is
            // already in place when the next screen opens.
            SharedData.getInstance().setCurrentTransaction(holder.transaction);
            ((OperationActivity)((OperationFragment)mFragment).getHostActivity()).openTransaction(mFragment.getViewModel().getUser(), intent);
        });

        // Заглушка чтобы под палец не попадали другие элементы
        holder.mBinding.layoutTransactionActionsPane.getRoot().setOnClickListener((view) -> { });

        // All three action buttons get the same margin_small padding on all four sides, set on
        // each bind.
        holder.mBinding.layoutTransactionActionsPane.actionPostpone.setPadding(
                (int)getDimension(R.dimen.margin_small),
                (int)getDimension(R.dimen.margin_small),
                (int)getDimension(R.dimen.margin_small),
                (int)getDimension(R.dimen.margin_small));
        holder.mBinding.layoutTransactionActionsPane.actionConfirm.setPadding(
                (int)getDimension(R.dimen.margin_small),
                (int)getDimension(R.dimen.margin_small),
                (int)getDimension(R.dimen.margin_small),
                (int)getDimension(R.dimen.margin_small));
        holder.mBinding.layoutTransactionActionsPane.actionDecline.setPadding(
                (int)getDimension(R.dimen.margin_small),
                (int)getDimension(R.dimen.margin_small),
                (int)getDimension(R.dimen.margin_small),
                (int)getDimension(R.dimen.margin_small));

        // The pane is set up in a posted runnable, so it runs after the current bind returns and
        // reads holder.currentAction as it is at that moment; a null action starts the pane on
        // confirm.
        holder.mBinding.layoutTransactionActionsPane.getRoot().post(() -> {
            ViewEditor.getInstance().initializeActionsPane(
                    ((OperationFragment)mFragment).getHostActivity(),
                    holder.mBinding.layoutTransactionActionsPane,
                    holder.currentAction == null ? OperationType.OPERATION_TYPE_CONFIRM : holder.currentAction,
                    (action) -> {
                        // The holder is updated before the view model so that a later row tap
                        // carries the newly picked action even before any rebind.
                        holder.currentAction = action;
                        d("Changed current action to: " + holder.currentAction);
                        mFragment.getViewModel().chooseActionForTransaction(holder.transaction, action);
                    });
        });

        // Only the last row shows the extra bottom margin; with 5 items, position 4 gets VISIBLE
        // and positions 0 to 3 get GONE.
        holder.mBinding.viewLastItemMargin.setVisibility(position == mItems.size() - 1 ? View.VISIBLE : View.GONE);

        super.onBindViewHolder(holder, position);
    }

    public static class ViewHolder extends AbstractPayControlViewHolder<ItemTransactionInOperationBinding> {
        Transaction transaction;
        OperationType currentAction;
        public ViewHolder(ItemTransactionInOperationBinding binding) {
            super(binding);
        }
    }
}
