/*
 * Binds the fragment_change_pin layout to typed references for its six required child views, so
 * callers reach them without repeated id lookups. Both inflate overloads build the view tree and
 * hand it to bind. bind finds each child by id, casts the root to ScrollView and calls the private
 * constructor. A missing child stops construction with a NullPointerException that names that id.
 * Every field is final and set once, so an instance always holds views from a single tree.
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

public final class FragmentChangePinBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonNext;

  @NonNull
  public final EditText editTextEnterValue;

  @NonNull
  public final EditText editTextRepeatValue;

  @NonNull
  public final TextView labelDescription;

  @NonNull
  public final TextView labelEnterValueError;

  @NonNull
  public final TextView labelTitle;

  /**
   * Only bind calls this, and only after every lookup has returned a view, so none of the
   * arguments is null.
   */
  private FragmentChangePinBinding(@NonNull ScrollView rootView, @NonNull Button buttonNext,
      @NonNull EditText editTextEnterValue, @NonNull EditText editTextRepeatValue,
      @NonNull TextView labelDescription, @NonNull TextView labelEnterValueError,
      @NonNull TextView labelTitle) {
    this.rootView = rootView;
    this.buttonNext = buttonNext;
    this.editTextEnterValue = editTextEnterValue;
    this.editTextRepeatValue = editTextRepeatValue;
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
  public static FragmentChangePinBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChangePinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so inflation can derive layout params, with attaching forced off;
    // attaching happens in the next step, so parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_change_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChangePinBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup skip the constructor call. id is reassigned before
    // each lookup, so after a break it holds the first missing id in this order. For example, if
    // button_next exists but edit_text_enter_value does not, the exception names
    // edit_text_enter_value.
    missingId: {
      id = R.id.button_next;
      Button buttonNext = (Button) ViewBindings.findChildViewById(rootView, R.id.button_next);
      if (buttonNext == null) {
        break missingId;
      }

      id = R.id.edit_text_enter_value;
      EditText editTextEnterValue = (EditText) ViewBindings.findChildViewById(rootView, R.id.edit_text_enter_value);
      if (editTextEnterValue == null) {
        break missingId;
      }

      id = R.id.edit_text_repeat_value;
      EditText editTextRepeatValue = (EditText) ViewBindings.findChildViewById(rootView, R.id.edit_text_repeat_value);
      if (editTextRepeatValue == null) {
        break missingId;
      }

      id = R.id.label_description;
      TextView labelDescription = (TextView) ViewBindings.findChildViewById(rootView, R.id.label_description);
      if (labelDescription == null) {
        break missingId;
      }

      id = R.id.label_enter_value_error;
      TextView labelEnterValueError = (TextView) ViewBindings.findChildViewById(rootView, R.id.label_enter_value_error);
      if (labelEnterValueError == null) {
        break missingId;
      }

      id = R.id.label_title;
      TextView labelTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.label_title);
      if (labelTitle == null) {
        break missingId;
      }

      return new FragmentChangePinBinding((ScrollView) rootView, buttonNext, editTextEnterValue,
          editTextRepeatValue, labelDescription, labelEnterValueError, labelTitle);
    }
    // getResourceName returns the full "package:id/name" form, so the message shows the entry name
    // instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
