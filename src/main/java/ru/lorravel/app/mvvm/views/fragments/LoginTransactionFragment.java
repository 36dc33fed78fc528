/*
 * Shows a login transaction from LoginViewModel and lets the user confirm or decline it.
 * initializeViews reads the transaction once and renders its payload as text. Each
 * confirmation-pane button logs its click through ViewEditor, then calls the matching view model
 * method.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorravel.app.databinding.FragmentPlainTransactionBinding;
import ru.lorravel.app.mvvm.viewmodels.LoginViewModel;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.ViewEditor;

import tech.brisavik.sdk.core.Transaction;
import tech.brisavik.sdk.v5.utils.ContentFormat;

public class LoginTransactionFragment extends AbstractPayControlFragment<FragmentPlainTransactionBinding, LoginViewModel> {
    @Override
    public View[] getCustomizableViews() {
        // Both buttons come from the included confirmation pane layout rather than from the root
        // binding itself.
        return new View[]{mBinding.layoutConfirmationPane.buttonConfirm, mBinding.layoutConfirmationPane.buttonDecline};
    }

    @Override
    protected void initializeViews()
    {
        Transaction transaction = mViewModel.getLoginTransaction();

        // Only a markdown data block is converted through TextTools; every other format shows the
        // raw payload string unchanged.
        if (transaction.getDataBlock() == ContentFormat.markdown) {
            mBinding.labelTransactionText.setText(TextTools.getTextWithMarkDown(transaction.getPayload()));
        } else {
            mBinding.labelTransactionText.setText(transaction.getPayload());
        }

        // The listeners only forward to the view model, so what happens after confirming or
        // declining is decided there, not in this fragment.
        mBinding.layoutConfirmationPane.buttonConfirm.setOnClickListener(view -> {
            ViewEditor.getInstance().registerClick(view, "Confirming login");
            mViewModel.confirmLoginTransaction();
        });

        mBinding.layoutConfirmationPane.buttonDecline.setOnClickListener(view -> {
            ViewEditor.getInstance().registerClick(view, "Declining login");
            mViewModel.declineLoginTransaction();
        });
    }

    @Override
    protected FragmentPlainTransactionBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentPlainTransactionBinding.inflate(inflater, container, false);
    }
}
