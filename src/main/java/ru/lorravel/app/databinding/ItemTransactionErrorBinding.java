/*
 * Holds typed references to the views of the item_transaction_error layout so callers can reach
 * them without doing their own id lookups. Either inflate overload builds the layout and passes
 * the new root to bind. A caller that already has an inflated view can call bind directly. bind
 * resolves seven child views by id, casts the root to LinearLayout and returns an instance whose
 * fields never change afterwards. If a required child is absent, bind throws a
 * NullPointerException that names that resource instead of returning a partial binding.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorravel.app.R;

public final class ItemTransactionErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView labelErrorText;

  @NonNull
  public final TextView labelTransactionAttachment;

  @NonNull
  public final TextView labelTransactionText;

  @NonNull
  public final LinearLayout layoutTransaction;

  @NonNull
  public final ConstraintLayout layoutTransactionAndError;

  @NonNull
  public final View separator;

  /**
   * Private, so instances come only from bind, which has already null-checked every view it passes
   * in.
   */
  private ItemTransactionErrorBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageView, @NonNull TextView labelErrorText,
      @NonNull TextView labelTransactionAttachment, @NonNull TextView labelTransactionText,
      @NonNull LinearLayout layoutTransaction,
      @NonNull ConstraintLayout layoutTransactionAndError, @NonNull View separator) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.labelErrorText = labelErrorText;
    this.labelTransactionAttachment = labelTransactionAttachment;
    this.labelTransactionText = labelTransactionText;
    this.layoutTransaction = layoutTransaction;
    this.layoutTransactionAndError = layoutTransactionAndError;
    this.separator = separator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTransactionErrorBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's XML layout params are not resolved against any container;
    // the caller must attach and size the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTransactionErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to generate the root's layout params, and attachment is kept false
    // here. Attaching during inflation would make inflate return the parent instead of the item
    // root, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.item_transaction_error, parent, false);
    // When attachToParent is true, parent must be non-null, or addView cannot be called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTransactionErrorBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this labelled block to the error path below, leaving id set
    // to the id that failed. The return inside the block is the only successful exit.
    missingId: {
      id = R.id.imageView;
      // findChildViewById searches the root's children and their descendants but not the root view
      // itself.
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.label_error_text;
      TextView labelErrorText = ViewBindings.findChildViewById(rootView, id);
      if (labelErrorText == null) {
        break missingId;
      }

      id = R.id.label_transaction_attachment;
      TextView labelTransactionAttachment = ViewBindings.findChildViewById(rootView, id);
      if (labelTransactionAttachment == null) {
        break missingId;
      }

      id = R.id.label_transaction_text;
      TextView labelTransactionText = ViewBindings.findChildViewById(rootView, id);
      if (labelTransactionText == null) {
        break missingId;
      }

      id = R.id.layout_transaction;
      LinearLayout layoutTransaction = ViewBindings.findChildViewById(rootView, id);
      if (layoutTransaction == null) {
        break missingId;
      }

      id = R.id.layout_transaction_and_error;
      ConstraintLayout layoutTransactionAndError = ViewBindings.findChildViewById(rootView, id);
      if (layoutTransactionAndError == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      // The cast assumes the bound view is this layout's LinearLayout root. Any other view type
      // throws ClassCastException here, after all the lookups have succeeded.
      return new ItemTransactionErrorBinding((LinearLayout) rootView, imageView, labelErrorText,
          labelTransactionAttachment, labelTransactionText, layoutTransaction,
          layoutTransactionAndError, separator);
    }
    // Reached only through a break. For example, if separator is missing, the first six lookups
    // pass and the message ends with the resource name for id/separator.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
