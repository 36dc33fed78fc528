/*
 * Binds fragment_transactions_list: a RelativeLayout root holding an included confirmation pane, a
 * SwipeRefreshLayout and two RecyclerViews, for operations and for transactions. bind looks each
 * one up in order and wraps the confirmation pane in its own binding as soon as it is found. It
 * builds the instance only after the last lookup succeeds; any gap throws a NullPointerException
 * naming the id.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentTransactionsListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final IncludeConfirmationPaneBinding layoutConfirmationPane;

  @NonNull
  public final SwipeRefreshLayout layoutRefreshableArea;

  @NonNull
  public final RecyclerView recyclerViewOperations;

  @NonNull
  public final RecyclerView recyclerViewTransactions;

  private FragmentTransactionsListBinding(@NonNull RelativeLayout rootView,
      @NonNull IncludeConfirmationPaneBinding layoutConfirmationPane,
      @NonNull SwipeRefreshLayout layoutRefreshableArea,
      @NonNull RecyclerView recyclerViewOperations,
      @NonNull RecyclerView recyclerViewTransactions) {
    this.rootView = rootView;
    this.layoutConfirmationPane = layoutConfirmationPane;
    this.layoutRefreshableArea = layoutRefreshableArea;
    this.recyclerViewOperations = recyclerViewOperations;
    this.recyclerViewTransactions = recyclerViewTransactions;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTransactionsListBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false); the root then carries no layout params taken from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTransactionsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so that bind always receives the inflated root itself, not the
    // parent; when attaching is requested, the root is added to parent below.
    View root = inflater.inflate(R.layout.fragment_transactions_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTransactionsListBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error below.
    int id;
    missingId: {
      id = R.id.layout_confirmation_pane;
      View layoutConfirmationPane = ViewBindings.findChildViewById(rootView, id);
      if (layoutConfirmationPane == null) {
        break missingId;
      }
      // The nested bind runs before the refresh area and the lists are searched, so a gap inside
      // the confirmation pane is reported first, under the inner id.
      IncludeConfirmationPaneBinding binding_layoutConfirmationPane = IncludeConfirmationPaneBinding.bind(layoutConfirmationPane);

      id = R.id.layout_refreshable_area;
      SwipeRefreshLayout layoutRefreshableArea = ViewBindings.findChildViewById(rootView, id);
      if (layoutRefreshableArea == null) {
        break missingId;
      }

      id = R.id.recycler_view_operations;
      // The order of the two list lookups decides which id is reported when both are absent:
      // recycler_view_operations.
      RecyclerView recyclerViewOperations = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewOperations == null) {
        break missingId;
      }

      id = R.id.recycler_view_transactions;
      RecyclerView recyclerViewTransactions = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewTransactions == null) {
        break missingId;
      }

      // The RelativeLayout cast expects the view passed to bind to be this layout's root; a view
      // of another type throws ClassCastException.
      return new FragmentTransactionsListBinding((RelativeLayout) rootView,
          binding_layoutConfirmationPane, layoutRefreshableArea, recyclerViewOperations,
          recyclerViewTransactions);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
