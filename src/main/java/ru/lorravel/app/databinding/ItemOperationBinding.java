/*
 * Binds the item_operation row, whose ConstraintLayout root holds two TextViews and a
 * LinearLayout. bind looks up those three children by ID and throws a NullPointerException naming
 * the first missing one. layoutOperationItem is not looked up; it is the root itself, so that
 * field and getRoot return the same object.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemOperationBinding implements ViewBinding {

  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView labelOperationItemDescription;

  @NonNull
  public final TextView labelOperationItemTransactionsCount;

  @NonNull
  public final LinearLayout layoutOperationData;

  /**
   * This is the same object as rootView, so changes made through either reference affect the one
   * view.
   */
  @NonNull
  public final ConstraintLayout layoutOperationItem;

  private ItemOperationBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView labelOperationItemDescription,
      @NonNull TextView labelOperationItemTransactionsCount,
      @NonNull LinearLayout layoutOperationData,
      @NonNull ConstraintLayout layoutOperationItem) {
    this.rootView = rootView;
    this.labelOperationItemDescription = labelOperationItemDescription;
    this.labelOperationItemTransactionsCount = labelOperationItemTransactionsCount;
    this.layoutOperationData = layoutOperationData;
    this.layoutOperationItem = layoutOperationItem;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOperationBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflater creates no LayoutParams from the root's layout attributes. To
    // keep them, pass the intended parent with attachToParent set to false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOperationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_operation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOperationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The order is description, count, data container. If the count label is absent, the
      // description was already found and id names the count.
      id = R.id.label_operation_item_description;
      TextView labelOperationItemDescription = ViewBindings.findChildViewById(rootView, id);
      if (labelOperationItemDescription == null) {
        break missingId;
      }

      id = R.id.label_operation_item_transactions_count;
      TextView labelOperationItemTransactionsCount = ViewBindings.findChildViewById(rootView, id);
      if (labelOperationItemTransactionsCount == null) {
        break missingId;
      }

      id = R.id.layout_operation_data;
      LinearLayout layoutOperationData = ViewBindings.findChildViewById(rootView, id);
      if (layoutOperationData == null) {
        break missingId;
      }

      // There is no lookup here, since findChildViewById skips the root. This field is filled by
      // casting rootView, which cannot be missing once bind has reached this point.
      ConstraintLayout layoutOperationItem = (ConstraintLayout) rootView;

      return new ItemOperationBinding((ConstraintLayout) rootView, labelOperationItemDescription,
          labelOperationItemTransactionsCount, layoutOperationData, layoutOperationItem);
    }
    // The message gives the resource name, e.g. "ru.lorravel.app:id/layout_operation_data".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
