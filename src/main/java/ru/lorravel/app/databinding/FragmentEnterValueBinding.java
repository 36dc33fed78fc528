/*
 * Wraps the fragment_enter_value layout, whose root is a ScrollView, and exposes its button, text
 * field and three labels as typed fields. Callers either inflate the layout through one of the
 * inflate overloads, which both end in bind, or pass an already inflated root to bind directly.
 * bind resolves every child before it builds the object, so an instance never holds a null view,
 * and a missing view fails at once with a NullPointerException naming its resource.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentEnterValueBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonNext;

  @NonNull
  public final EditText editTextEnterValue;

  @NonNull
  public final TextView labelDescription;

  @NonNull
  public final TextView labelEnterValueError;

  @NonNull
  public final TextView labelTitle;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private FragmentEnterValueBinding(@NonNull ScrollView rootView, @NonNull Button buttonNext,
      @NonNull EditText editTextEnterValue, @NonNull TextView labelDescription,
      @NonNull TextView labelEnterValueError, @NonNull TextView labelTitle) {
    this.rootView = rootView;
    this.buttonNext = buttonNext;
    this.editTextEnterValue = editTextEnterValue;
    this.labelDescription = labelDescription;
    this.labelEnterValueError = labelEnterValueError;
    this.labelTitle = labelTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEnterValueBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEnterValueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout parameters from the
    // parent while leaving attachment to the check below; attachToParent true needs a non-null
    // parent because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_enter_value, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEnterValueBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so a break out of this block leaves id at the
    // first view not found; if button_next is absent, the first check breaks and the message
    // reports that id.
    missingId: {
      id = R.id.button_next;
      Button buttonNext = ViewBindings.findChildViewById(rootView, id);
      if (buttonNext == null) {
        break missingId;
      }

      id = R.id.edit_text_enter_value;
      EditText editTextEnterValue = ViewBindings.findChildViewById(rootView, id);
      if (editTextEnterValue == null) {
        break missingId;
      }

      id = R.id.label_description;
      TextView labelDescription = ViewBindings.findChildViewById(rootView, id);
      if (labelDescription == null) {
        break missingId;
      }

      id = R.id.label_enter_value_error;
      TextView labelEnterValueError = ViewBindings.findChildViewById(rootView, id);
      if (labelEnterValueError == null) {
        break missingId;
      }

      id = R.id.label_title;
      TextView labelTitle = ViewBindings.findChildViewById(rootView, id);
      if (labelTitle == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; any other root type throws
      // ClassCastException here.
      return new FragmentEnterValueBinding((ScrollView) rootView, buttonNext, editTextEnterValue,
          labelDescription, labelEnterValueError, labelTitle);
    }
    // getResourceName turns the int back into the package:type/entry form, so a missing title
    // reports a name ending in id/label_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
