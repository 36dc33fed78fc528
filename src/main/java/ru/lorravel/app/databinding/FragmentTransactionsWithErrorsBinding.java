/*
 * Binds fragment_transactions_with_errors: a RelativeLayout root with a back Button, two TextViews
 * for processed and not-processed items, a ConstraintLayout bottom pane and a RecyclerView of
 * errors. Both inflate overloads delegate to bind. bind checks the five ids in order and throws a
 * NullPointerException naming the first one that is absent. Otherwise each public field is set
 * once in the constructor and, being final, never changes.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentTransactionsWithErrorsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button buttonBack;

  @NonNull
  public final TextView labelNotProcessedItems;

  @NonNull
  public final TextView labelProcessedItems;

  @NonNull
  public final ConstraintLayout layoutBottomPane;

  @NonNull
  public final RecyclerView recyclerViewErrors;

  private FragmentTransactionsWithErrorsBinding(@NonNull RelativeLayout rootView,
      @NonNull Button buttonBack, @NonNull TextView labelNotProcessedItems,
      @NonNull TextView labelProcessedItems, @NonNull ConstraintLayout layoutBottomPane,
      @NonNull RecyclerView recyclerViewErrors) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.labelNotProcessedItems = labelNotProcessedItems;
    this.labelProcessedItems = labelProcessedItems;
    this.layoutBottomPane = layoutBottomPane;
    this.recyclerViewErrors = recyclerViewErrors;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTransactionsWithErrorsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without parent layout params; the caller adds getRoot() to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTransactionsWithErrorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here keeps the returned view the layout's own root, which bind needs for its
    // RelativeLayout cast.
    View root = inflater.inflate(R.layout.fragment_transactions_with_errors, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTransactionsWithErrorsBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error below.
    int id;
    missingId: {
      // The lookups run in field order, so when both button_back and recycler_view_errors are
      // missing, the message names button_back.
      id = R.id.button_back;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.label_not_processed_items;
      TextView labelNotProcessedItems = ViewBindings.findChildViewById(rootView, id);
      if (labelNotProcessedItems == null) {
        break missingId;
      }

      id = R.id.label_processed_items;
      TextView labelProcessedItems = ViewBindings.findChildViewById(rootView, id);
      if (labelProcessedItems == null) {
        break missingId;
      }

      id = R.id.layout_bottom_pane;
      ConstraintLayout layoutBottomPane = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottomPane == null) {
        break missingId;
      }

      id = R.id.recycler_view_errors;
      RecyclerView recyclerViewErrors = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewErrors == null) {
        break missingId;
      }

      // The root cast and the typed lookups above both throw ClassCastException, not the
      // missing-view error, if a view exists with an unexpected class.
      return new FragmentTransactionsWithErrorsBinding((RelativeLayout) rootView, buttonBack,
          labelNotProcessedItems, labelProcessedItems, layoutBottomPane, recyclerViewErrors);
    }
    // id holds whichever assignment came just before the break, so the message names exactly one
    // missing view even when several are missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
