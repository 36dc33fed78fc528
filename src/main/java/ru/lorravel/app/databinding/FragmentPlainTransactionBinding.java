/*
 * Binds fragment_plain_transaction: a scrolling text area with gradient views above and below it,
 * plus an included confirmation pane wrapped in its own binding, all under a LinearLayout root.
 * bind checks five children in a fixed order and builds the nested pane binding as soon as its
 * view is found, then continues with the remaining lookups. A missing view ends binding with a
 * NullPointerException naming its resource, so a returned binding has no null fields.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorravel.app.R;

public final class FragmentPlainTransactionBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final View bottomGradient;

  public final TextView labelTransactionText;

  /**
   * A nested binding built from the view with ID layout_confirmation_pane, not that view itself.
   */
  public final IncludeConfirmationPaneBinding layoutConfirmationPane;

  public final ScrollView layoutTransactionText;

  public final View topGradient;

  private FragmentPlainTransactionBinding(LinearLayout rootView, View bottomGradient,
      TextView labelTransactionText,
      IncludeConfirmationPaneBinding layoutConfirmationPane,
      ScrollView layoutTransactionText, View topGradient) {
    this.rootView = rootView;
    this.bottomGradient = bottomGradient;
    this.labelTransactionText = labelTransactionText;
    this.layoutConfirmationPane = layoutConfirmationPane;
    this.layoutTransactionText = layoutTransactionText;
    this.topGradient = topGradient;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static FragmentPlainTransactionBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentPlainTransactionBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Not attached by the inflater, so bind receives the layout root.
    View root = inflater.inflate(R.layout.fragment_plain_transaction, parent, false);
    // parent must be non-null here, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentPlainTransactionBinding bind(View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.bottom_gradient;
      View bottomGradient = ViewBindings.findChildViewById(rootView, id);
      if (bottomGradient == null) {
        break missingId;
      }

      id = R.id.label_transaction_text;
      TextView labelTransactionText = ViewBindings.findChildViewById(rootView, id);
      if (labelTransactionText == null) {
        break missingId;
      }

      id = R.id.layout_confirmation_pane;
      // Found as a plain View and handed to the pane binding's own bind.
      View layoutConfirmationPane = ViewBindings.findChildViewById(rootView, id);
      if (layoutConfirmationPane == null) {
        break missingId;
      }
      // Built before layout_transaction_text and top_gradient are checked; if either is missing,
      // this binding is discarded along with the exception.
      IncludeConfirmationPaneBinding binding_layoutConfirmationPane = IncludeConfirmationPaneBinding.bind(layoutConfirmationPane);

      id = R.id.layout_transaction_text;
      ScrollView layoutTransactionText = ViewBindings.findChildViewById(rootView, id);
      if (layoutTransactionText == null) {
        break missingId;
      }

      id = R.id.top_gradient;
      View topGradient = ViewBindings.findChildViewById(rootView, id);
      if (topGradient == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new FragmentPlainTransactionBinding((LinearLayout) rootView, bottomGradient,
          labelTransactionText, binding_layoutConfirmationPane, layoutTransactionText, topGradient);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
