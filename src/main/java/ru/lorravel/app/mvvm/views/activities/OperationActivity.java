/*
 * Shows one operation, possibly one of several in a cycle, inside OperationFragment and pushes an
 * errors list on state 3. Individual transactions open in TransactionActivity through a result
 * launcher. When the launcher gets back an operation type and transaction id, the matching row in
 * the operation fragment is updated. The shared current operation is cleared before the activity
 * finishes.
 */
package ru.lorravel.app.mvvm.views.activities;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.OperationType;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.viewmodels.OperationViewModel;
import ru.lorravel.app.mvvm.views.fragments.OperationFragment;
import ru.lorravel.app.mvvm.views.fragments.TransactionsErrorsListFragment;

import tech.brisavik.sdk.core.PCUser;

public class OperationActivity extends AbstractSingleFragmentActivityWithToolbar<OperationViewModel> {
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts. A result is applied only if both extras are present, both values
     * are non-null and the operation fragment is on top; otherwise it is ignored.
     */
    ActivityResultLauncher<Intent> mTransactionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getData() != null) {
            if (result.getData().hasExtra("data_operation_type") && result.getData().hasExtra("data_transaction_id")) {
                OperationType operationType = (OperationType) result.getData().getSerializableExtra("data_operation_type");
                String transactionId = result.getData().getStringExtra("data_transaction_id");
                if (operationType != null && transactionId != null && getCurrentFragment() instanceof OperationFragment) {
                    d("Updating action for transaction " + transactionId + " to " + operationType);
                    ((OperationFragment) getCurrentFragment()).updateActionForTransaction(transactionId, operationType);
                }
            }
        }
    });

    @Override
    public Class<OperationViewModel> getViewModelClass() {
        return OperationViewModel.class;
    }

    @Override
    protected int exitingAnimation() {
        return R.anim.slide_out_to_right;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        Fragment fragment = getCurrentFragment();
        switch (state) {
            case 1:
                // With a cycle, the title shows position and count. For example, order 2 and count
                // 5 are both passed to the in-cycle string; a count of 0 falls back to the plain
                // title.
                if (mViewModel.getNumberOfOperations() > 0) {
                    setTitle(getString(R.string.operation_title_in_cycle,
                            mViewModel.getCurrentOperationOrder(),
                            mViewModel.getNumberOfOperations()));
                } else {
                    setTitle(R.string.operation_title);
                }
                if (fragment == null) {
                    showFragment(new OperationFragment());
                } else if (fragment instanceof OperationFragment) {
                    showFragment(new OperationFragment(), R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                } else {
                    removeCurrentFragment();
                    fragment = getCurrentFragment();
                    if (fragment instanceof OperationFragment) {
                        ((OperationFragment) fragment).updateData(mViewModel.getOperation());
                    }
                }
                break;
            case 2:
                // Refreshes the operation fragment in place without changing the stack.
                if (getCurrentFragment() instanceof OperationFragment) {
                    ((OperationFragment) getCurrentFragment()).updateData(mViewModel.getOperation());
                }
                break;

            case 3:
                showFragmentAboveExisting(new TransactionsErrorsListFragment());
                break;

        }
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        mViewModel.processOperation();
    }

    @Override
    protected void onBeforeFinishPayControlActivity() {
        // The base cleanup runs first, and only then is the shared current operation set to null.
        super.onBeforeFinishPayControlActivity();
        SharedData.getInstance().setCurrentOperation(null);
    }

    @Override
    protected String initialTitle() {
        if (mViewModel.getNumberOfOperations() > 0) {
            return getString(R.string.operation_title_in_cycle,
                    mViewModel.getCurrentOperationOrder(),
                    mViewModel.getNumberOfOperations());
        }
        return getString(R.string.operation_title);
    }

    @Override
    public void onBackPressed() {
        // Back from the errors list posts state 1, which pops the list and refreshes the operation
        // beneath.
        if (getCurrentFragment() instanceof TransactionsErrorsListFragment) {
            mViewModel.postState(1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * CLEAR_TOP is added to the intent's existing flags. The user is put before the extras from
     * data are merged in, so a "data_user" extra in data would replace it. Only an enter animation
     * is given.
     */
    public void openTransaction(PCUser user, Intent data) {
        Intent intent = new Intent(this, TransactionActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("data_user", user);
        if (data != null) {
            intent.putExtras(data);
        }
        mTransactionLauncher.launch(intent, ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_from_right, 0));
    }
}
