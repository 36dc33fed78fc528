/*
 * Binds the fragment_create_password layout to seven required children under a ScrollView root.
 * These are an alternative-action view, a next button, two EditTexts and three TextViews. Both
 * inflate overloads build the tree and call bind. bind finds each child by id in declaration order
 * and, if all are present, passes them to the private constructor. A missing child stops
 * construction with a NullPointerException naming its id, so an instance always holds a complete,
 * consistent set of views.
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

public final class FragmentCreatePasswordBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Typed TextView rather than Button, so only TextView methods are available without a further
   * cast. Because the cast in bind accepts subclasses, the layout entry may be a Button or any
   * other TextView subclass.
   */
  @NonNull
  public final TextView buttonAlternativeAction;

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
   * Reached only from bind, with all seven views non-null.
   */
  private FragmentCreatePasswordBinding(@NonNull ScrollView rootView,
      @NonNull TextView buttonAlternativeAction, @NonNull Button buttonNext,
      @NonNull EditText editTextEnterValue, @NonNull EditText editTextRepeatValue,
      @NonNull TextView labelDescription, @NonNull TextView labelEnterValueError,
      @NonNull TextView labelTitle) {
    this.rootView = rootView;
    this.buttonAlternativeAction = buttonAlternativeAction;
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
  public static FragmentCreatePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCreatePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is forced off during inflation so the returned view is the layout root that bind
    // casts. The optional attach step follows and requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_create_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCreatePasswordBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block exits at the first failed lookup, skipping the constructor. id is assigned
    // before each lookup, so it names that failure. If button_alternative_action is missing, the
    // exception names it even when later children are also absent, because it is checked first.
    missingId: {
      id = R.id.button_alternative_action;
      TextView buttonAlternativeAction = (TextView) ViewBindings.findChildViewById(rootView, R.id.button_alternative_action);
      if (buttonAlternativeAction == null) {
        break missingId;
      }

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

      // The root is cast to ScrollView only after every child lookup has succeeded; a root of
      // another class throws ClassCastException here.
      return new FragmentCreatePasswordBinding((ScrollView) rootView, buttonAlternativeAction,
          buttonNext, editTextEnterValue, editTextRepeatValue, labelDescription,
          labelEnterValueError, labelTitle);
    }
    // Converts the recorded id to its "package:id/name" resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
