/*
 * Wraps the LinearLayout inflated from fragment_transaction_bottom_pane and exposes three nested
 * bindings, for the included actions, confirmation and error panes. Both inflate overloads end in
 * bind. bind finds each pane in that order, binds it through that pane's own bind, and only then
 * calls the private constructor. A missing pane, or a view missing inside one, ends the call with
 * an exception, so a returned instance holds all three.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentTransactionBottomPaneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final IncludeActionsPaneBinding layoutActionsPane;

  @NonNull
  public final IncludeConfirmationPaneBinding layoutConfirmationPane;

  @NonNull
  public final IncludeErrorPaneBinding layoutErrorPane;

  private FragmentTransactionBottomPaneBinding(@NonNull LinearLayout rootView,
      @NonNull IncludeActionsPaneBinding layoutActionsPane,
      @NonNull IncludeConfirmationPaneBinding layoutConfirmationPane,
      @NonNull IncludeErrorPaneBinding layoutErrorPane) {
    this.rootView = rootView;
    this.layoutActionsPane = layoutActionsPane;
    this.layoutConfirmationPane = layoutConfirmationPane;
    this.layoutErrorPane = layoutErrorPane;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTransactionBottomPaneBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, so the root's
    // layout_ attributes are not applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTransactionBottomPaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned view is the layout's own root, which bind
    // casts. parent only lets the inflater build layout params, and attaching is done by hand
    // below, so attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_transaction_bottom_pane, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTransactionBottomPaneBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error below.
    int id;
    missingId: {
      // Each pane is bound as soon as it is found. A view missing inside the actions pane
      // therefore throws from that pane's bind, naming the inner id, before the later panes are
      // searched.
      id = R.id.layout_actions_pane;
      View layoutActionsPane = ViewBindings.findChildViewById(rootView, id);
      if (layoutActionsPane == null) {
        break missingId;
      }
      IncludeActionsPaneBinding binding_layoutActionsPane = IncludeActionsPaneBinding.bind(layoutActionsPane);

      id = R.id.layout_confirmation_pane;
      View layoutConfirmationPane = ViewBindings.findChildViewById(rootView, id);
      if (layoutConfirmationPane == null) {
        break missingId;
      }
      IncludeConfirmationPaneBinding binding_layoutConfirmationPane = IncludeConfirmationPaneBinding.bind(layoutConfirmationPane);

      id = R.id.layout_error_pane;
      View layoutErrorPane = ViewBindings.findChildViewById(rootView, id);
      if (layoutErrorPane == null) {
        break missingId;
      }
      IncludeErrorPaneBinding binding_layoutErrorPane = IncludeErrorPaneBinding.bind(layoutErrorPane);

      // The cast expects the root to be a LinearLayout; a root of another type throws
      // ClassCastException here rather than the missing-view error.
      return new FragmentTransactionBottomPaneBinding((LinearLayout) rootView,
          binding_layoutActionsPane, binding_layoutConfirmationPane, binding_layoutErrorPane);
    }
    // Reached only through a break; getResourceName turns the id assigned last into a
    // package:id/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
