/*
 * Holds typed references to the views of fragment_transaction_text under a FrameLayout root: a
 * ScrollView with a TextView label, an attachment row and two plain gradient views. The inflate
 * overloads build the tree and pass its root to bind. bind resolves the five views in a fixed
 * order and constructs the binding only when every lookup returned a view; the first gap throws
 * instead.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentTransactionTextBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View bottomGradient;

  @NonNull
  public final TextView labelTransactionText;

  @NonNull
  public final LinearLayout layoutAttachmentReference;

  @NonNull
  public final ScrollView layoutTransactionText;

  @NonNull
  public final View topGradient;

  private FragmentTransactionTextBinding(@NonNull FrameLayout rootView,
      @NonNull View bottomGradient, @NonNull TextView labelTransactionText,
      @NonNull LinearLayout layoutAttachmentReference, @NonNull ScrollView layoutTransactionText,
      @NonNull View topGradient) {
    this.rootView = rootView;
    this.bottomGradient = bottomGradient;
    this.labelTransactionText = labelTransactionText;
    this.layoutAttachmentReference = layoutAttachmentReference;
    this.layoutTransactionText = layoutTransactionText;
    this.topGradient = topGradient;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTransactionTextBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes are not applied and the caller
    // must add the returned root to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTransactionTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_transaction_text, parent, false);
    if (attachToParent) {
      // parent may be null only when attachToParent is false; otherwise addView is called on null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTransactionTextBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error below.
    int id;
    missingId: {
      id = R.id.bottom_gradient;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when nothing matches; the check below turns that null into a break.
      View bottomGradient = ViewBindings.findChildViewById(rootView, id);
      if (bottomGradient == null) {
        break missingId;
      }

      id = R.id.label_transaction_text;
      // The lookup is generic, so a view with this id but of another class throws
      // ClassCastException at this assignment, not the missing-view error.
      TextView labelTransactionText = ViewBindings.findChildViewById(rootView, id);
      if (labelTransactionText == null) {
        break missingId;
      }

      id = R.id.layout_attachment_reference;
      LinearLayout layoutAttachmentReference = ViewBindings.findChildViewById(rootView, id);
      if (layoutAttachmentReference == null) {
        break missingId;
      }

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

      // Reached only after all five checks passed, so every argument handed to the constructor is
      // non-null.
      return new FragmentTransactionTextBinding((FrameLayout) rootView, bottomGradient,
          labelTransactionText, layoutAttachmentReference, layoutTransactionText, topGradient);
    }
    // For example, if only top_gradient is absent, id still equals R.id.top_gradient when the
    // break lands here, and the message ends with that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
