/*
 * Gives typed access to the dialog_offline_confirmation layout: a LinearLayout root plus six
 * TextViews and one inner LinearLayout, each found by id. Both inflate overloads inflate the tree
 * and forward it to bind, which is also the entry point for an already inflated tree. bind
 * resolves all seven ids one after another, and the first that is missing aborts with a
 * NullPointerException carrying its resource name. Instances exist only after every lookup
 * succeeds.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DialogOfflineConfirmationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actionClose;

  @NonNull
  public final TextView labelCode;

  @NonNull
  public final TextView labelCodeHint;

  @NonNull
  public final TextView labelDialogErrorDescription;

  @NonNull
  public final TextView labelNoOfflineProcessing;

  @NonNull
  public final TextView labelTimer;

  @NonNull
  public final LinearLayout layoutOfflineCode;

  /**
   * Reached only from bind with seven non-null views, so none of the public fields is ever null.
   */
  private DialogOfflineConfirmationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView actionClose, @NonNull TextView labelCode, @NonNull TextView labelCodeHint,
      @NonNull TextView labelDialogErrorDescription, @NonNull TextView labelNoOfflineProcessing,
      @NonNull TextView labelTimer, @NonNull LinearLayout layoutOfflineCode) {
    this.rootView = rootView;
    this.actionClose = actionClose;
    this.labelCode = labelCode;
    this.labelCodeHint = labelCodeHint;
    this.labelDialogErrorDescription = labelDialogErrorDescription;
    this.labelNoOfflineProcessing = labelNoOfflineProcessing;
    this.labelTimer = labelTimer;
    this.layoutOfflineCode = layoutOfflineCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root captured in bind, the same object each time.
    return rootView;
  }

  @NonNull
  public static DialogOfflineConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's layout_* attributes go unapplied until it is added to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOfflineConfirmationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only; attachToRoot stays false so that attaching is
    // controlled by the flag below.
    View root = inflater.inflate(R.layout.dialog_offline_confirmation, parent, false);
    // With the flag set, parent must be non-null; a null parent throws at addView. If bind fails
    // afterwards, the root stays attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOfflineConfirmationBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    missingId: {
      // The lookup order fixes which id is reported: with both action_close and label_timer
      // absent, the error names action_close.
      id = R.id.action_close;
      TextView actionClose = ViewBindings.findChildViewById(rootView, id);
      if (actionClose == null) {
        break missingId;
      }

      id = R.id.label_code;
      TextView labelCode = ViewBindings.findChildViewById(rootView, id);
      if (labelCode == null) {
        break missingId;
      }

      id = R.id.label_code_hint;
      TextView labelCodeHint = ViewBindings.findChildViewById(rootView, id);
      if (labelCodeHint == null) {
        break missingId;
      }

      id = R.id.label_dialog_error_description;
      TextView labelDialogErrorDescription = ViewBindings.findChildViewById(rootView, id);
      if (labelDialogErrorDescription == null) {
        break missingId;
      }

      id = R.id.label_no_offline_processing;
      TextView labelNoOfflineProcessing = ViewBindings.findChildViewById(rootView, id);
      if (labelNoOfflineProcessing == null) {
        break missingId;
      }

      id = R.id.label_timer;
      TextView labelTimer = ViewBindings.findChildViewById(rootView, id);
      if (labelTimer == null) {
        break missingId;
      }

      id = R.id.layout_offline_code;
      LinearLayout layoutOfflineCode = ViewBindings.findChildViewById(rootView, id);
      if (layoutOfflineCode == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, even when all seven
      // views were found.
      return new DialogOfflineConfirmationBinding((LinearLayout) rootView, actionClose, labelCode,
          labelCodeHint, labelDialogErrorDescription, labelNoOfflineProcessing, labelTimer,
          layoutOfflineCode);
    }
    // The error names the id as package:type/entry, e.g. "ru.lorravel.app:id/label_timer".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
