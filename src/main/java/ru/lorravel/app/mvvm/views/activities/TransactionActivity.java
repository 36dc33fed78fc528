/*
 * Shows one transaction: the primary fragment is picked by payload data type, attachment for
 * Binary and text otherwise, with a bottom pane as secondary fragment. When the view model reports
 * a transaction count above zero, the title shows the position in the cycle. State 2 shows a
 * non-cancelable offline confirmation dialog. With offline mode, the timer is paused and restarted
 * with the activity's pause and resume hooks. Closing clears the shared current transaction and
 * returns the transaction id and operation type when SharedData holds a current operation.
 */
package ru.lorravel.app.mvvm.views.activities;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.viewmodels.TransactionViewModel;
import ru.lorravel.app.mvvm.views.dialogs.DialogOfflineConfirmationFragment;
import ru.lorravel.app.mvvm.views.fragments.TransactionAttachmentFragment;
import ru.lorravel.app.mvvm.views.fragments.TransactionBottomPaneFragment;
import ru.lorravel.app.mvvm.views.fragments.TransactionTextFragment;

import tech.brisavik.sdk.core.Transaction;

public class TransactionActivity extends AbstractTwoFragmentsActivityWithToolbar<TransactionViewModel> {

  private final static String DIALOG_OFFLINE_CONFIRMATION_FRAGMENT_TAG = "dialog_offline_confirmation_fragment_tag";

  @Override
  public Class<TransactionViewModel> getViewModelClass() {
    return TransactionViewModel.class;
  }

  @Override
  protected void onViewModelStateReceived(final int state) {
    Fragment primaryFragment = getCurrentPrimaryFragment();
    switch (state) {
      case 1:
        // For example, order 2 of 5 goes into the in-cycle string; a count of 0 falls back to the
        // plain title.
        if (mViewModel.getNumberOfTransactions() > 0)
          setTitle(getString(R.string.transaction_title_in_cycle, mViewModel.getCurrentTransactionOrder(), mViewModel.getNumberOfTransactions()));
        else
          setTitle(R.string.transaction_title);
        if (mViewModel.getTransaction().getDataType() == Transaction.DataType.Binary) {
          // An existing primary fragment means a previous transaction is being replaced, so it
          // slides out; the first show has no animation.
          if (primaryFragment != null)
            showPrimaryFragment(new TransactionAttachmentFragment(), R.anim.slide_in_from_right, R.anim.slide_out_to_left);
          else
            showPrimaryFragment(new TransactionAttachmentFragment());
        } else {
            if (primaryFragment != null)
              showPrimaryFragment(new TransactionTextFragment(), R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            else
              showPrimaryFragment(new TransactionTextFragment());
        }
        // The bottom pane is recreated each time state 1 arrives.
        showSecondaryFragment(new TransactionBottomPaneFragment());
        break;
      case 2:
        // Shown through the handler, and a failure to show is logged so the activity carries on.
        handler.post(() -> {
          try {
            i("Creating new dialog for offline confirmation");
            DialogFragment dialogFragment = new DialogOfflineConfirmationFragment();
            // Not cancelable, so it can only be dismissed from its own controls.
            dialogFragment.setCancelable(false);
            dialogFragment.show(getSupportFragmentManager(), DIALOG_OFFLINE_CONFIRMATION_FRAGMENT_TAG);
          } catch (Exception e) {
            e("Exception caught while displaying a dialog for offline confirmation", e);
          }
        });
    }
  }

  @Override
  protected void onPausePayControlActivity() {
    super.onPausePayControlActivity();
    if (mViewModel.isWithOfflineMode())
      mViewModel.pauseTimer();
  }

  @Override
  protected void onResumePayControlActivity() {
    super.onResumePayControlActivity();
    if (mViewModel.isWithOfflineMode())
      mViewModel.startTimer();
  }

  @Override
  protected void onCorrectCredentialsProvided() {
    // After credentials are confirmed, an errored transaction shows its offline code; otherwise
    // the transaction is retried.
    if (mViewModel.isWithError())
      mViewModel.showOfflineCode();
    else
      mViewModel.retryTransaction();
  }

  @Override
  protected String initialTitle() {
    if (mViewModel.getNumberOfTransactions() > 0)
      return getString(R.string.transaction_title_in_cycle, mViewModel.getCurrentTransactionOrder(), mViewModel.getNumberOfTransactions());
    else
      return getString(R.string.transaction_title);
  }

  @Override
  public void onBackPressed() {
    Fragment primaryFragment = getCurrentPrimaryFragment();
    if (primaryFragment instanceof TransactionAttachmentFragment) {
      TransactionAttachmentFragment fragment = (TransactionAttachmentFragment) primaryFragment;
      // A scale button tagged "1" makes back press click that button instead of leaving the
      // screen.
      if (fragment.getScaleButton() != null && fragment.getScaleButton().getTag().toString().equalsIgnoreCase("1"))
        fragment.getScaleButton().performClick();
      else {
        // With a payload present, only the attachment fragment is removed; without one, the
        // activity closes.
        if (mViewModel.getTransaction().getPayload() != null)
          removeCurrentPrimaryFragment(R.anim.nothing, R.anim.slide_out_to_right);
        else
          close();
      }
    } else
      close();
  }

  @Override
  protected int exitingAnimation() {
      return R.anim.slide_out_to_right;
  }

  @Override
  protected void onBeforeFinishPayControlActivity() {
    super.onBeforeFinishPayControlActivity();
    SharedData.getInstance().setCurrentTransaction(null);
  }

  private void close() {
    // Clears the shared current transaction before the result is set and the activity finishes.
    onBeforeFinishPayControlActivity();

    // The id and operation type are returned only when a current operation exists; otherwise the
    // caller gets RESULT_CANCELED.
    if (SharedData.getInstance().getCurrentOperation() != null) {
      Intent data = new Intent();
      data.putExtra("data_transaction_id", mViewModel.getTransaction().getId());
      data.putExtra("data_operation_type", mViewModel.getOperationType());
      setResult(RESULT_OK, data);
    }
    else
      setResult(RESULT_CANCELED);

    finish();
  }
}
