/*
 * Shows an offline code for confirming or declining a transaction through TransactionViewModel, or
 * a notice that offline processing is not allowed. Wording follows the operation type: confirm
 * gets confirmation text and any other type gets declination text. When a code exists, the dialog
 * observes the validity period and the state for its lifetime and closes itself when the state
 * equals 3.
 */
package ru.lorravel.app.mvvm.views.dialogs;

import android.view.LayoutInflater;
import android.view.View;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.DialogOfflineConfirmationBinding;
import ru.lorravel.app.mvvm.models.OperationType;
import ru.lorravel.app.mvvm.viewmodels.TransactionViewModel;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.ViewEditor;

public class DialogOfflineConfirmationFragment extends AbstractPayControlDialogFragment<DialogOfflineConfirmationBinding, TransactionViewModel> {
    @Override
    public View[] getCustomizableViews() {
        return new View[] {mBinding.labelDialogErrorDescription};
    }

    @Override
    protected DialogOfflineConfirmationBinding getViewBinding(LayoutInflater inflater) {
        return DialogOfflineConfirmationBinding.inflate(inflater);
    }

    @Override
    protected void initializeViews() {
        // Without code settings, offline processing is unavailable, so the code layout is swapped
        // for the notice.
        if(mViewModel.getCodeSettings() == null) {
            mBinding.layoutOfflineCode.setVisibility(View.GONE);
            mBinding.labelNoOfflineProcessing.setVisibility(View.VISIBLE);
            mBinding.labelNoOfflineProcessing.setText((mViewModel.getOperationType() == OperationType.OPERATION_TYPE_CONFIRM ? getString(R.string.transaction_error_offline_confirmation_forbidden)
                            : getString(R.string.transaction_error_offline_declination_forbidden)));
        } else {
            mBinding.labelNoOfflineProcessing.setVisibility(View.GONE);
            mBinding.layoutOfflineCode.setVisibility(View.VISIBLE);

            mBinding.labelCodeHint.setText((mViewModel.getOperationType() == OperationType.OPERATION_TYPE_CONFIRM
                    ? getString(R.string.transaction_label_offline_confirmation) : getString(R.string.transaction_label_offline_declination)));

            mBinding.labelCode.setText(TextTools.getCodeWithSpace(mViewModel.getCodeSettings().getCode()));

            // Observers are bound to this fragment's lifecycle, and null validity values are
            // ignored so the previous timer text stays.
            mViewModel.getValidityPeriod().observe(this, value -> {
                d("Observed validity period: " + value);
                if(value != null)
                    mBinding.labelTimer.setText(value);
            });

            mViewModel.getState().observe(this, state -> {
                if(state != null && state.intValue() == 3)
                    tryDismiss();
            });
        }
        // The error description is filled in both branches, whether or not a code is shown.
        mBinding.labelDialogErrorDescription.setText(TextTools.getErrorText(mViewModel.getError()));

        mBinding.actionClose.setOnClickListener(v -> {
            ViewEditor.getInstance().registerClick(v, "Closing offline confirmation dialog");
            tryDismiss();
        });
    }
}
