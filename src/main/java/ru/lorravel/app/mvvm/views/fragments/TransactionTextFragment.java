/*
 * Shows a transaction's payload text, rendered as markdown when its data block is
 * ContentFormat.markdown and as plain text otherwise. It also offers a link to the attachment
 * screen when the transaction has a binary file and is not of the CSR kind.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentTransactionTextBinding;
import ru.lorravel.app.mvvm.viewmodels.TransactionViewModel;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.ViewEditor;

import tech.brisavik.sdk.core.Transaction;
import tech.brisavik.sdk.v5.utils.ContentFormat;

public class TransactionTextFragment extends AbstractPayControlFragment<FragmentTransactionTextBinding, TransactionViewModel> {
    @Override
    protected void initializeViews() {
        Transaction transaction = mViewModel.getTransaction();
        // The format is compared against the single markdown constant; any other value, including
        // null, falls back to the raw payload.
        if (transaction.getDataBlock() == ContentFormat.markdown) {
            mBinding.labelTransactionText.setText(TextTools.getTextWithMarkDown(transaction.getPayload()));
        } else {
            mBinding.labelTransactionText.setText(transaction.getPayload());
        }
        // CSR transactions never show the attachment link, even when a binary file is present.
        if (
            transaction.getBinaryFile() != null
            && transaction.getKind() != Transaction.TransactionKind.CSR
        ) {
            mBinding.layoutAttachmentReference.setVisibility(View.VISIBLE);
            mBinding.layoutAttachmentReference.setOnClickListener(
                    view -> {
                        ViewEditor.getInstance().registerClick(view, "Showing attachment for transaction " + transaction.getId());
                        // Opens TransactionAttachmentFragment in the primary container, sliding in
                        // from the right and out to the left. The captured transaction is used
                        // here only for the click log.
                        getHostActivity().showFragment(
                                new TransactionAttachmentFragment(),
                                R.id.primary_fragment_container,
                                R.anim.slide_in_from_right,
                                R.anim.slide_out_to_left,
                                false
                        );
                    }
            );
        } else {
            mBinding.layoutAttachmentReference.setVisibility(View.GONE);
        }
    }

    @Override
    protected FragmentTransactionTextBinding getViewBinding(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return FragmentTransactionTextBinding.inflate(layoutInflater, viewGroup, false);
    }
}
