/*
 * Builds the bottom pane of a single-transaction screen by showing exactly one of three
 * sub-layouts: an error pane, confirm/decline buttons or an actions pane. initializeViews picks
 * the pane from TransactionViewModel state and the current operation held in SharedData. Button
 * clicks are logged through ViewEditor and passed to the view model as an OperationType. onResume
 * adds a shortcut: when the screen was opened from a notification that already carries confirm or
 * decline, the transaction is processed without a tap.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentTransactionBottomPaneBinding;
import ru.lorravel.app.mvvm.models.OperationType;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.viewmodels.TransactionViewModel;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.ViewEditor;

public class TransactionBottomPaneFragment extends AbstractPayControlFragment<FragmentTransactionBottomPaneBinding, TransactionViewModel> {

    /**
     * Only the two confirmation buttons are offered for customisation; nothing in the error or
     * actions panes is returned.
     */
    @Override
    public View[] getCustomizableViews() {
        return new View[]{
            mBinding.layoutConfirmationPane.buttonConfirm,
            mBinding.layoutConfirmationPane.buttonDecline
        };
    }

    @Override
    protected FragmentTransactionBottomPaneBinding getViewBinding(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return FragmentTransactionBottomPaneBinding.inflate(layoutInflater, viewGroup, false);
    }

    @Override
    protected void initializeViews() {
        // The error state takes priority over the other checks. The other two panes are hidden, so
        // only the error text and the optional offline action remain.
        if (mViewModel.isWithError()) {
            mBinding.layoutErrorPane.getRoot().setVisibility(View.VISIBLE);
            mBinding.layoutActionsPane.getRoot().setVisibility(View.GONE);
            mBinding.layoutConfirmationPane.getRoot().setVisibility(View.GONE);

            mBinding.layoutErrorPane.labelErrorDescription.setText(
                    TextTools.getErrorText(
                            mViewModel.getError()
                    )
            );
            // The offline action appears only when the view model allows offline mode. Its label
            // follows the operation type, and any type other than confirm, including null, gets
            // the decline wording.
            if (
                    mViewModel.isWithOfflineMode()
            ) {
                mBinding.layoutErrorPane.viewActionProcessOffline.setVisibility(View.VISIBLE);
                mBinding.layoutErrorPane.viewActionProcessOffline.setText(
                        mViewModel.getOperationType() == OperationType.OPERATION_TYPE_CONFIRM
                        ? getString(R.string.transaction_action_confirm_offline)
                        : getString(R.string.transaction_action_decline_offline)
                );
                mBinding.layoutErrorPane.viewActionProcessOffline.setOnClickListener(
                        view -> {
                            ViewEditor.getInstance().registerClick(view, "Showing offline code");
                            // Tapping the offline action asks the view model to show an offline
                            // code rather than calling processTransaction.
                            mViewModel.showOfflineCode();
                        }
                );
            } else
                mBinding.layoutErrorPane.viewActionProcessOffline.setVisibility(View.GONE);
        } else if (
            mViewModel.getOperationType() == null
            || SharedData.getInstance().getCurrentOperation() == null
        ) {
            // Reached when either no operation type is chosen or SharedData holds no current
            // operation; the actions pane needs both to be set.
            mBinding.layoutErrorPane.getRoot().setVisibility(View.GONE);
            mBinding.layoutActionsPane.getRoot().setVisibility(View.GONE);
            mBinding.layoutConfirmationPane.getRoot().setVisibility(View.VISIBLE);

            mBinding.layoutConfirmationPane.buttonConfirm.setOnClickListener(
                    (View view) -> {
                        // The transaction id goes into the click log, and the explicit confirm
                        // type is passed so the choice does not depend on the view model's current
                        // type.
                        ViewEditor.getInstance().registerClick(view, "Confirming transaction " + mViewModel.getTransaction().getId());
                        mViewModel.processTransaction(
                                OperationType.OPERATION_TYPE_CONFIRM
                        );
                    }
            );
            mBinding.layoutConfirmationPane.buttonDecline.setOnClickListener(
                    (View view) -> {
                        ViewEditor.getInstance().registerClick(view, "Declining transaction " + mViewModel.getTransaction().getId());
                        mViewModel.processTransaction(
                                OperationType.OPERATION_TYPE_DECLINE
                        );
                    }
            );
        } else {
            mBinding.layoutErrorPane.getRoot().setVisibility(View.GONE);
            mBinding.layoutActionsPane.getRoot().setVisibility(View.VISIBLE);
            mBinding.layoutConfirmationPane.getRoot().setVisibility(View.GONE);

            // post queues the setup to run later on the UI thread rather than inside
            // initializeViews. The callback writes the type the user picks back through
            // setOperationType.
            mBinding.layoutActionsPane.actionsPane.post(
                () -> ViewEditor.getInstance().initializeActionsPane(
                    getHostActivity(),
                    mBinding.layoutActionsPane,
                    mViewModel.getOperationType(),
                    type -> mViewModel.setOperationType(type)
                )
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the automatic processing fires whenever the condition
        // holds at that moment. Any other type, including null, leaves the action to the user.
        if (
            mViewModel.isFromNotification()
            && (
                mViewModel.getOperationType() == OperationType.OPERATION_TYPE_CONFIRM
                || mViewModel.getOperationType() == OperationType.OPERATION_TYPE_DECLINE
            )
        ) {
            i("Processing transaction immediately after opening from notification " + mViewModel.getOperationType().name());
            mViewModel.processTransaction(mViewModel.getOperationType());
        }
    }
}
