/*
 * Picks the label, button text and button action from the TransactionsViewModel state, read once
 * when the views are built. State 4 shows the all-processed texts, state 1 offers a refresh, and
 * any other value, including null, shows a back button. Only state 1 reloads transactions; every
 * other state presses back on the host.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentAllDoneBinding;
import ru.lorravel.app.mvvm.viewmodels.TransactionsViewModel;

public class NoTransactionsFragment extends AbstractPayControlFragment<FragmentAllDoneBinding, TransactionsViewModel> {

  /**
   * Only the single button is offered for customization.
   */
  @Override
  public View[] getCustomizableViews() {
    return new View[]{mBinding.buttonFinish};
  }

  @Override
  protected void initializeViews() {
    // The value is null-checked first because comparing it with an int literal unboxes it.
    boolean finished = mViewModel.getState().getValue() != null &&
      mViewModel.getState().getValue() == 4;
    // States 4 and 1 exclude each other, so finished and showRefresh are never both true.
    boolean showRefresh = mViewModel.getState().getValue() != null &&
      mViewModel.getState().getValue() == 1;

    if (finished) {
      mBinding.labelAllDone.setText(R.string.transactions_message_all_transactions_processed);
      mBinding.buttonFinish.setText(R.string.transactions_action_finish_processing);
    } else {
      mBinding.labelAllDone.setText(R.string.transactions_message_nothing_to_process);
      if (showRefresh) {
        mBinding.buttonFinish.setText(R.string.transactions_action_renew_transactions_list);
      } else {
        mBinding.buttonFinish.setText(R.string.transactions_action_back);
      }
    }

    // In state 4 only the label changes; the action stays a back press, as for any state other
    // than 1.
    if (showRefresh) {
      mBinding.buttonFinish.setOnClickListener(v -> {
        mViewModel.updateTransactions(true,false);
      });
    } else {
      mBinding.buttonFinish.setOnClickListener(v -> {
        getHostActivity().onBackPressed();
      });
    }
  }

  @Override
  protected FragmentAllDoneBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
    return FragmentAllDoneBinding.inflate(inflater, container, false);
  }

}
