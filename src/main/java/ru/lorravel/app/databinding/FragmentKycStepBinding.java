/*
 * Wraps fragment_kyc_step, a LinearLayout with a title, a description, a primary Button and a
 * secondary action typed as TextView. Its lookup order follows FragmentErrorBinding, but the
 * labels come from label_description and label_title. bind resolves all four views before
 * construction, so every public field is non-null.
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

public final class FragmentKycStepBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonAction;

  /**
   * Typed as TextView, so any TextView subclass under button_alternative_action passes, unlike
   * buttonAction, which must be a Button.
   */
  @NonNull
  public final TextView buttonAlternativeAction;

  @NonNull
  public final TextView labelDescription;

  @NonNull
  public final TextView labelTitle;

  private FragmentKycStepBinding(@NonNull LinearLayout rootView, @NonNull Button buttonAction,
      @NonNull TextView buttonAlternativeAction, @NonNull TextView labelDescription,
      @NonNull TextView labelTitle) {
    this.rootView = rootView;
    this.buttonAction = buttonAction;
    this.buttonAlternativeAction = buttonAlternativeAction;
    this.labelDescription = labelDescription;
    this.labelTitle = labelTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentKycStepBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentKycStepBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attachment happens below when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_kyc_step, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentKycStepBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before searching, so if button_action and label_title are both absent, the
    // break happens at button_action and only that id is reported.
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

      id = R.id.label_description;
      TextView labelDescription = ViewBindings.findChildViewById(rootView, id);
      if (labelDescription == null) {
        break missingId;
      }

      id = R.id.label_title;
      TextView labelTitle = ViewBindings.findChildViewById(rootView, id);
      if (labelTitle == null) {
        break missingId;
      }

      // Reached only when all four locals are non-null; the cast needs the root to be a
      // LinearLayout.
      return new FragmentKycStepBinding((LinearLayout) rootView, buttonAction,
          buttonAlternativeAction, labelDescription, labelTitle);
    }
    // id holds the failed lookup's resource id, which getResourceName turns into a name of the
    // form package:id/entry for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
