/*
 * Binds fragment_key_backup, a LinearLayout whose children include a nested ScrollView section,
 * two password fields, an error label and two radio button rows, each row wrapped in its own
 * LinearLayout. The inflate overloads build the view tree from the layout and pass it to bind,
 * which resolves fourteen children by id and only then calls the private constructor. Each field
 * is final and set once, so a binding belongs to one view tree; inflating again yields a new tree
 * and a new binding. Any absent child stops binding with a NullPointerException carrying the
 * resource name.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.radiobutton.MaterialRadioButton;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentKeyBackupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonNext;

  /**
   * Typed as TextView, so bind accepts any TextView subclass under button_skip.
   */
  @NonNull
  public final TextView buttonSkip;

  @NonNull
  public final EditText editTextEnterValue;

  @NonNull
  public final EditText editTextRepeatValue;

  @NonNull
  public final ImageView imageMoreDetails;

  @NonNull
  public final TextView labelDifferentPassword;

  @NonNull
  public final TextView labelEnterValueError;

  @NonNull
  public final TextView labelSamePassword;

  /**
   * A ScrollView nested inside the root, not the root itself; getRoot returns the outer
   * LinearLayout, never this view.
   */
  @NonNull
  public final ScrollView layoutBackupCreation;

  @NonNull
  public final LinearLayout layoutPasswords;

  @NonNull
  public final LinearLayout layoutRadioDifferentPassword;

  @NonNull
  public final LinearLayout layoutRadioSamePassword;

  /**
   * The layout must declare both radio ids with MaterialRadioButton or a subclass, otherwise the
   * typed assignment in bind throws ClassCastException.
   */
  @NonNull
  public final MaterialRadioButton radioButtonDifferentPassword;

  @NonNull
  public final MaterialRadioButton radioButtonSamePassword;

  /**
   * Private, so every instance comes from bind and no field can be null.
   */
  private FragmentKeyBackupBinding(@NonNull LinearLayout rootView, @NonNull Button buttonNext,
      @NonNull TextView buttonSkip, @NonNull EditText editTextEnterValue,
      @NonNull EditText editTextRepeatValue, @NonNull ImageView imageMoreDetails,
      @NonNull TextView labelDifferentPassword, @NonNull TextView labelEnterValueError,
      @NonNull TextView labelSamePassword, @NonNull ScrollView layoutBackupCreation,
      @NonNull LinearLayout layoutPasswords,
      @NonNull LinearLayout layoutRadioDifferentPassword,
      @NonNull LinearLayout layoutRadioSamePassword,
      @NonNull MaterialRadioButton radioButtonDifferentPassword,
      @NonNull MaterialRadioButton radioButtonSamePassword) {
    this.rootView = rootView;
    this.buttonNext = buttonNext;
    this.buttonSkip = buttonSkip;
    this.editTextEnterValue = editTextEnterValue;
    this.editTextRepeatValue = editTextRepeatValue;
    this.imageMoreDetails = imageMoreDetails;
    this.labelDifferentPassword = labelDifferentPassword;
    this.labelEnterValueError = labelEnterValueError;
    this.labelSamePassword = labelSamePassword;
    this.layoutBackupCreation = layoutBackupCreation;
    this.layoutPasswords = layoutPasswords;
    this.layoutRadioDifferentPassword = layoutRadioDifferentPassword;
    this.layoutRadioSamePassword = layoutRadioSamePassword;
    this.radioButtonDifferentPassword = radioButtonDifferentPassword;
    this.radioButtonSamePassword = radioButtonSamePassword;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentKeyBackupBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the returned root has no container layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentKeyBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout parameters for the root while attachment waits for
    // the explicit addView below; with attachToParent false the caller gets a detached view sized
    // for that parent, and with true the parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_key_backup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentKeyBackupBinding bind(@NonNull View rootView) {
    int id;
    // The fourteen lookups run in declaration order, which is alphabetical by id; each one
    // overwrites id before searching, so the value left after a break names exactly the view that
    // was absent.
    missingId: {
      id = R.id.button_next;
      Button buttonNext = ViewBindings.findChildViewById(rootView, id);
      if (buttonNext == null) {
        break missingId;
      }

      id = R.id.button_skip;
      TextView buttonSkip = ViewBindings.findChildViewById(rootView, id);
      if (buttonSkip == null) {
        break missingId;
      }

      id = R.id.edit_text_enter_value;
      EditText editTextEnterValue = ViewBindings.findChildViewById(rootView, id);
      if (editTextEnterValue == null) {
        break missingId;
      }

      id = R.id.edit_text_repeat_value;
      EditText editTextRepeatValue = ViewBindings.findChildViewById(rootView, id);
      if (editTextRepeatValue == null) {
        break missingId;
      }

      id = R.id.image_more_details;
      ImageView imageMoreDetails = ViewBindings.findChildViewById(rootView, id);
      if (imageMoreDetails == null) {
        break missingId;
      }

      id = R.id.label_different_password;
      TextView labelDifferentPassword = ViewBindings.findChildViewById(rootView, id);
      if (labelDifferentPassword == null) {
        break missingId;
      }

      id = R.id.label_enter_value_error;
      TextView labelEnterValueError = ViewBindings.findChildViewById(rootView, id);
      if (labelEnterValueError == null) {
        break missingId;
      }

      id = R.id.label_same_password;
      TextView labelSamePassword = ViewBindings.findChildViewById(rootView, id);
      if (labelSamePassword == null) {
        break missingId;
      }

      // The search covers the whole subtree under rootView, so this nested ScrollView and the
      // views inside it resolve from the same root.
      id = R.id.layout_backup_creation;
      ScrollView layoutBackupCreation = ViewBindings.findChildViewById(rootView, id);
      if (layoutBackupCreation == null) {
        break missingId;
      }

      id = R.id.layout_passwords;
      LinearLayout layoutPasswords = ViewBindings.findChildViewById(rootView, id);
      if (layoutPasswords == null) {
        break missingId;
      }

      id = R.id.layout_radio_different_password;
      LinearLayout layoutRadioDifferentPassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutRadioDifferentPassword == null) {
        break missingId;
      }

      id = R.id.layout_radio_same_password;
      LinearLayout layoutRadioSamePassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutRadioSamePassword == null) {
        break missingId;
      }

      id = R.id.radio_button_different_password;
      MaterialRadioButton radioButtonDifferentPassword = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonDifferentPassword == null) {
        break missingId;
      }

      id = R.id.radio_button_same_password;
      MaterialRadioButton radioButtonSamePassword = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonSamePassword == null) {
        break missingId;
      }

      // Reached only when all fourteen locals are non-null; the cast needs the inflated root to be
      // a LinearLayout.
      return new FragmentKeyBackupBinding((LinearLayout) rootView, buttonNext, buttonSkip,
          editTextEnterValue, editTextRepeatValue, imageMoreDetails, labelDifferentPassword,
          labelEnterValueError, labelSamePassword, layoutBackupCreation, layoutPasswords,
          layoutRadioDifferentPassword, layoutRadioSamePassword, radioButtonDifferentPassword,
          radioButtonSamePassword);
    }
    // For example, if only radio_button_same_password is missing, every earlier check passes, id
    // ends as R.id.radio_button_same_password, and the message ends in
    // id/radio_button_same_password.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
