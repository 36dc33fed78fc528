/*
 * Shows one SDK Operation as a description pane and a RecyclerView of its transactions, with a
 * button that calls processOperation. initializeViews sets the layout manager and then calls
 * updateData with the view model's operation. Later calls to updateData refresh the same adapter.
 * updateActionForTransaction forwards a per-transaction OperationType to that adapter.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;

import ru.lorravel.app.databinding.FragmentOperationBinding;
import ru.lorravel.app.mvvm.models.OperationType;
import ru.lorravel.app.mvvm.viewmodels.OperationViewModel;
import ru.lorravel.app.mvvm.views.adapters.OperationItemsAdapter;
import ru.lorravel.app.utils.TextTools;

import tech.brisavik.sdk.core.Operation;
import tech.brisavik.sdk.v5.utils.ContentFormat;

public class OperationFragment extends AbstractPayControlFragment<FragmentOperationBinding, OperationViewModel> {

  /**
   * Created on the first updateData call and null before it.
   */
  OperationItemsAdapter mAdapter;

  @Override
  public View[] getCustomizableViews() {
    return new View[]{mBinding.buttonProcessOperation};
  }

  @Override
  protected void initializeViews() {
    mBinding.buttonProcessOperation.setOnClickListener(v -> mViewModel.processOperation());
    // The layout manager is set before updateData attaches the adapter.
    mBinding.recyclerViewTransactionsInOperation.setLayoutManager(new LinearLayoutManager(getActivity()));
    updateData(mViewModel.getOperation());
  }

  /**
   * Does nothing until updateData has created the adapter.
   */
  public void updateActionForTransaction(String id, OperationType operationType) {
    if (mAdapter != null) {
      mAdapter.updateActionForTransaction(id, operationType);
    }
  }

  /**
   * operation must be non-null and the binding must already exist, because both are dereferenced
   * directly.
   */
  public void updateData(Operation operation) {
    // The description pane is hidden when getReference() is null or empty. Otherwise getState()
    // decides whether getReference() is rendered as markdown or set as plain text.
    if (operation.getReference() == null || operation.getReference().isEmpty()) {
      mBinding.layoutOperationDescription.setVisibility(View.GONE);
    } else {
      mBinding.layoutOperationDescription.setVisibility(View.VISIBLE);
      mBinding.labelOperationDescriptionText.setText(operation.getState() != ContentFormat.markdown
        ? operation.getReference() : TextTools.getTextWithMarkDown(operation.getReference()));
    }

    // The adapter always gets a copy of getTransactions(). Later calls replace its items instead
    // of attaching a new adapter.
    if (mAdapter == null) {
      // The fragment itself is passed to the adapter along with the copied list.
      mAdapter = new OperationItemsAdapter(
        new ArrayList<>(operation.getTransactions()), this);
      mBinding.recyclerViewTransactionsInOperation.setAdapter(mAdapter);
    } else {
      mAdapter.updateItems(new ArrayList<>(operation.getTransactions()));
    }
  }

  @Override
  protected FragmentOperationBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
    return FragmentOperationBinding.inflate(inflater, container, false);
  }

}
