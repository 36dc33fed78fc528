/*
 * Binds include_confirmation_pane, a ConstraintLayout with a confirm Button and a decline
 * ImageButton. It is reached through inflate when the pane is used alone, and through bind from
 * FragmentTransactionBottomPaneBinding and FragmentTransactionsListBinding, which pass their
 * included view as rootView.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class IncludeConfirmationPaneBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonConfirm;

  @NonNull
  public final ImageButton buttonDecline;

  private IncludeConfirmationPaneBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonConfirm, @NonNull ImageButton buttonDecline) {
    this.rootView = rootView;
    this.buttonConfirm = buttonConfirm;
    this.buttonDecline = buttonDecline;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeConfirmationPaneBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent layout params, for standalone use of the pane.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeConfirmationPaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.include_confirmation_pane, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeConfirmationPaneBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error below.
    int id;
    missingId: {
      id = R.id.button_confirm;
      // The assignment target fixes the expected class: a view with button_confirm that is not a
      // Button throws ClassCastException here.
      Button buttonConfirm = ViewBindings.findChildViewById(rootView, id);
      if (buttonConfirm == null) {
        break missingId;
      }

      id = R.id.button_decline;
      ImageButton buttonDecline = ViewBindings.findChildViewById(rootView, id);
      if (buttonDecline == null) {
        break missingId;
      }

      // Both views were checked, so the instance always has a confirm and a decline control; the
      // root cast expects the included view to be a ConstraintLayout.
      return new IncludeConfirmationPaneBinding((ConstraintLayout) rootView, buttonConfirm,
          buttonDecline);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
