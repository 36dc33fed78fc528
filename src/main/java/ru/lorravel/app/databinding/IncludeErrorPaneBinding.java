/*
 * Binds include_error_pane: a LinearLayout with one TextView for the error description and another
 * TextView used as the process-offline action. FragmentTransactionBottomPaneBinding.bind calls
 * bind with its included error pane. Any id missing here therefore fails the outer bind too, with
 * this pane's id in the message.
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

public final class IncludeErrorPaneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView labelErrorDescription;

  /**
   * Typed as TextView rather than a button, so whatever view carries view_action_process_offline
   * must be a TextView or a subclass of it.
   */
  @NonNull
  public final TextView viewActionProcessOffline;

  private IncludeErrorPaneBinding(@NonNull LinearLayout rootView,
      @NonNull TextView labelErrorDescription, @NonNull TextView viewActionProcessOffline) {
    this.rootView = rootView;
    this.labelErrorDescription = labelErrorDescription;
    this.viewActionProcessOffline = viewActionProcessOffline;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeErrorPaneBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent layout params; the caller attaches getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeErrorPaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind receives the LinearLayout root itself; parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.include_error_pane, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeErrorPaneBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error below.
    int id;
    missingId: {
      id = R.id.label_error_description;
      TextView labelErrorDescription = ViewBindings.findChildViewById(rootView, id);
      if (labelErrorDescription == null) {
        break missingId;
      }

      id = R.id.view_action_process_offline;
      // Checked after the description label, so if both are missing the message names
      // label_error_description.
      TextView viewActionProcessOffline = ViewBindings.findChildViewById(rootView, id);
      if (viewActionProcessOffline == null) {
        break missingId;
      }

      return new IncludeErrorPaneBinding((LinearLayout) rootView, labelErrorDescription,
          viewActionProcessOffline);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
