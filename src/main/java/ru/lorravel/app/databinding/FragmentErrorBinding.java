/*
 * Holds typed references to the views of fragment_error: a LinearLayout root with an action
 * button, an alternative action typed as a TextView, and title and description labels. Both
 * inflate overloads funnel into bind, which looks up the four children in a fixed order and builds
 * the binding only once all are found. getRoot returns the LinearLayout root of that tree.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonAction;

  /**
   * Declared as TextView, so any TextView subclass under button_alternative_action is accepted,
   * while button_action must be a Button or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TextView buttonAlternativeAction;

  @NonNull
  public final TextView labelErrorDescription;

  @NonNull
  public final TextView labelErrorTitle;

  private FragmentErrorBinding(@NonNull LinearLayout rootView, @NonNull Button buttonAction,
      @NonNull TextView buttonAlternativeAction, @NonNull TextView labelErrorDescription,
      @NonNull TextView labelErrorTitle) {
    this.rootView = rootView;
    this.buttonAction = buttonAction;
    this.buttonAlternativeAction = buttonAlternativeAction;
    this.labelErrorDescription = labelErrorDescription;
    this.labelErrorTitle = labelErrorTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentErrorBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form that leaves the inflated root without a parent and unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters here; it is attached below and only
    // when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentErrorBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run action, alternative action, description, then title; if two views are missing,
    // only the earlier one in this order is reported.
    missingId: {
      id = R.id.button_action;
      Button buttonAction = ViewBindings.findChildViewById(rootView, id);
      if (buttonAction == null) {
        break missingId;
      }

      id = R.id.button_alternative_action;
      TextView buttonAlternativeAction = ViewBindings.findChildViewById(rootView, id);
      if (buttonAlternativeAction == null) {
        break missingId;
      }

      id = R.id.label_error_description;
      TextView labelErrorDescription = ViewBindings.findChildViewById(rootView, id);
      if (labelErrorDescription == null) {
        break missingId;
      }

      id = R.id.label_error_title;
      TextView labelErrorTitle = ViewBindings.findChildViewById(rootView, id);
      if (labelErrorTitle == null) {
        break missingId;
      }

      // Reached only when all four locals are non-null; the cast needs the inflated root to be a
      // LinearLayout.
      return new FragmentErrorBinding((LinearLayout) rootView, buttonAction,
          buttonAlternativeAction, labelErrorDescription, labelErrorTitle);
    }
    // Reached only through a break, with id still holding the resource id whose lookup returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
