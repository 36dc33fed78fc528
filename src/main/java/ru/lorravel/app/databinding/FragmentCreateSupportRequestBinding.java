/*
 * Binds the fragment_create_support_request layout to typed references under a ConstraintLayout
 * root. The children are two buttons, an EditText, two LinearLayout containers and three
 * TextViews. rootLayout is the root itself, exposed a second time under its own id. The inflate
 * overloads build the tree and delegate to bind. bind looks up the eight children by id, takes
 * rootLayout straight from the root, and throws a NullPointerException naming the first missing id
 * when a lookup fails.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentCreateSupportRequestBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonNext;

  @NonNull
  public final Button buttonSuccess;

  @NonNull
  public final EditText editTextEnterValue;

  @NonNull
  public final LinearLayout emailContainer;

  @NonNull
  public final TextView labelSuccessEmailText;

  @NonNull
  public final TextView labelTitle;

  @NonNull
  public final TextView labelTitleEmailSucess;

  /**
   * The same object as rootView and getRoot(), obtained by casting the root rather than by
   * searching.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final LinearLayout successEmailContainer;

  /**
   * Only bind calls this; rootView and rootLayout arrive as the same reference.
   */
  private FragmentCreateSupportRequestBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonNext, @NonNull Button buttonSuccess,
      @NonNull EditText editTextEnterValue, @NonNull LinearLayout emailContainer,
      @NonNull TextView labelSuccessEmailText, @NonNull TextView labelTitle,
      @NonNull TextView labelTitleEmailSucess, @NonNull ConstraintLayout rootLayout,
      @NonNull LinearLayout successEmailContainer) {
    this.rootView = rootView;
    this.buttonNext = buttonNext;
    this.buttonSuccess = buttonSuccess;
    this.editTextEnterValue = editTextEnterValue;
    this.emailContainer = emailContainer;
    this.labelSuccessEmailText = labelSuccessEmailText;
    this.labelTitle = labelTitle;
    this.labelTitleEmailSucess = labelTitleEmailSucess;
    this.rootLayout = rootLayout;
    this.successEmailContainer = successEmailContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCreateSupportRequestBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCreateSupportRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is returned unattached so bind can cast it. When attachToParent is true, it is
    // added in the next step, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_create_support_request, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCreateSupportRequestBinding bind(@NonNull View rootView) {
    int id;
    // id records the lookup in progress, so a break leaves the first missing id for the message.
    // If email_container is absent after the three earlier lookups succeed, the exception names
    // email_container.
    missingId: {
      id = R.id.button_next;
      Button buttonNext = (Button) ViewBindings.findChildViewById(rootView, R.id.button_next);
      if (buttonNext == null) {
        break missingId;
      }

      id = R.id.button_success;
      Button buttonSuccess = (Button) ViewBindings.findChildViewById(rootView, R.id.button_success);
      if (buttonSuccess == null) {
        break missingId;
      }

      id = R.id.edit_text_enter_value;
      EditText editTextEnterValue = (EditText) ViewBindings.findChildViewById(rootView, R.id.edit_text_enter_value);
      if (editTextEnterValue == null) {
        break missingId;
      }

      id = R.id.email_container;
      LinearLayout emailContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.email_container);
      if (emailContainer == null) {
        break missingId;
      }

      id = R.id.label_success_email_text;
      TextView labelSuccessEmailText = (TextView) ViewBindings.findChildViewById(rootView, R.id.label_success_email_text);
      if (labelSuccessEmailText == null) {
        break missingId;
      }

      id = R.id.label_title;
      TextView labelTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.label_title);
      if (labelTitle == null) {
        break missingId;
      }

      id = R.id.label_title_email_sucess;
      TextView labelTitleEmailSucess = (TextView) ViewBindings.findChildViewById(rootView, R.id.label_title_email_sucess);
      if (labelTitleEmailSucess == null) {
        break missingId;
      }

      // findChildViewById searches only below the root, so the root's own id would never be found
      // that way; the root is cast directly instead. This step needs no id assignment because it
      // cannot trigger the missing-view break, though a root of another class throws
      // ClassCastException here.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.success_email_container;
      LinearLayout successEmailContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.success_email_container);
      if (successEmailContainer == null) {
        break missingId;
      }

      // The root is cast again for the rootView field, yielding the same reference as rootLayout.
      return new FragmentCreateSupportRequestBinding((ConstraintLayout) rootView, buttonNext,
          buttonSuccess, editTextEnterValue, emailContainer, labelSuccessEmailText, labelTitle,
          labelTitleEmailSucess, rootLayout, successEmailContainer);
    }
    // Expands the int id into its "package:id/name" resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
