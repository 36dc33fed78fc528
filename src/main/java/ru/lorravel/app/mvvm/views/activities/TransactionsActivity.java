/*
 * Lists transactions and operations, reacting to states from TransactionsViewModel. State 2 shows
 * or refreshes the list, state 3 stacks the error list, state 5 shows the empty screen, and states
 * 1 and 4 request key renewal. TransactionActivity and OperationActivity are opened through one
 * result launcher. When either returns and the list is still current, the view model re-shows the
 * loaded data. Finishing clears the shared operation and transaction lists.
 */
package ru.lorravel.app.mvvm.views.activities;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.viewmodels.TransactionsViewModel;
import ru.lorravel.app.mvvm.views.fragments.NoTransactionsFragment;
import ru.lorravel.app.mvvm.views.fragments.TransactionsErrorsListFragment;
import ru.lorravel.app.mvvm.views.fragments.TransactionsListFragment;

import tech.brisavik.sdk.core.PCUser;

public class TransactionsActivity extends AbstractSingleFragmentActivityWithToolbar<TransactionsViewModel> {

  boolean errorsShown = false;
  ActivityResultLauncher<Intent> mTransactionOrOperationLauncher;

  public TransactionsActivity() {
    // registerForActivityResult has to run before the activity starts, so the launcher is
    // registered in the constructor.
    mTransactionOrOperationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
      Fragment currentFragment = getCurrentFragment();
      if (currentFragment instanceof TransactionsListFragment)
        mViewModel.showLoadedOperationsAndTransactions();
    });
  }

  @Override
  public Class<TransactionsViewModel> getViewModelClass() {
    return TransactionsViewModel.class;
  }

  @Override
  protected void onViewModelStateReceived(int state) {
    Fragment currentFragment = getCurrentFragment();
    switch (state) {
      case 2:
        errorsShown = false;
        setHomeButton(R.drawable.icon_toolbar_close);
        // Nothing shown yet gets the list, an existing list refreshes in place, and the error list
        // is removed to reveal the list, followed by a reload.
        if (currentFragment == null)
          showFragment(new TransactionsListFragment());
        else if (currentFragment instanceof TransactionsListFragment) {
          ((TransactionsListFragment) currentFragment).updateData();
        } else if (currentFragment instanceof  TransactionsErrorsListFragment) {
          removeCurrentFragment(R.anim.nothing, R.anim.slide_out_to_right);
          mViewModel.updateTransactions(true, false);
        }
        break;
      case 1:
      case 4:
        // States 1 and 4 both request key renewal and change no fragment here.
        mViewModel.tryRenewExpiringKeys();
        break;
      case 3:
        setHomeButton(R.drawable.icon_back);
        // Stacked above the list so the removal in state 2 reveals it again.
        showFragmentAboveExisting(new TransactionsErrorsListFragment());
        break;

      case 5:
        showFragment(new NoTransactionsFragment());
        break;
    }
  }

  @Override
  protected String initialTitle() {
    return getString(R.string.transactions_title);
  }

  @Override
  protected void onCorrectCredentialsProvided() {
    mViewModel.retryTransactions();
  }

  @Override
  protected int exitingAnimation() {
    return R.anim.slide_out_to_right;
  }

  @Override
  public void onBackPressed() {
    Fragment fragment = getCurrentFragment();
    // Leaving the error list posts state 2, so the list branch of the state handler runs.
    if (fragment instanceof  TransactionsErrorsListFragment)
      mViewModel.postState(2);
    // The null check stops a missing state value from being unboxed for the comparison with 4; in
    // that state the empty screen forwards to a link before the back press.
    if (fragment instanceof NoTransactionsFragment
        && mViewModel.getState().getValue() != null && mViewModel.getState().getValue() == 4) {
      mViewModel.tryForwardToLink();
      super.onBackPressed();
    } else
      super.onBackPressed();
  }

  @Override
  protected int getActionBarBackActionDrawable() {
    return R.drawable.icon_toolbar_close;
  }

  @Override
  protected void onBeforeFinishPayControlActivity() {
    super.onBeforeFinishPayControlActivity();
    SharedData.getInstance().setCurrentOperationList(null);
    SharedData.getInstance().setCurrentTransactionList(null);
  }

  public void openTransaction(PCUser transactionUser) {
    Intent intent = new Intent(this, TransactionActivity.class);
    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target in the task and clears the
    // activities above it.
    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("data_user", transactionUser);
    intent.putExtra("data_operation_type", mViewModel.getOperationType()); // set only while failed items are listed
    // The new screen slides in from the right while this one stays in place; the result comes back
    // to the launcher's callback.
    mTransactionOrOperationLauncher.launch(intent, ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_from_right, 0));
  }

  public void openOperation(PCUser operationUser) {
    Intent intent = new Intent(this, OperationActivity.class);
    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("data_user", operationUser);
    mTransactionOrOperationLauncher.launch(intent, ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_from_right, 0));
  }
}
