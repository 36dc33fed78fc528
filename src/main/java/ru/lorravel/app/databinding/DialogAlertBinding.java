/*
 * Holds typed references to the dialog_alert layout's LinearLayout root and twelve views found by
 * id beneath it, so callers reach them without repeated lookups. Both inflate overloads build the
 * view tree and pass it to bind; a caller that already has the tree calls bind directly. bind
 * resolves every id in a fixed order and builds the holder only when all are found. If any view is
 * absent it throws a NullPointerException naming that id, and no partial holder is returned.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.checkbox.MaterialCheckBox;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * All fields are final and assigned once in the private constructor, so a holder never changes
 * which views it points to.
 */
public final class DialogAlertBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as LinearLayout because bind casts the
   * root to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The binding requires both the TextView actions and the AppCompatButton "explicit" actions
   * declared below, so a layout lacking either kind fails in bind.
   */
  @NonNull
  public final TextView actionPrimary;

  @NonNull
  public final AppCompatButton actionPrimaryExplicit;

  @NonNull
  public final TextView actionSecondary;

  @NonNull
  public final AppCompatButton actionSecondaryExplicit;

  /**
   * Looked up by id under the root like the other views, and held separately from rootView.
   */
  @NonNull
  public final LinearLayout alertDialogLayout;

  @NonNull
  public final MaterialCheckBox checkbox;

  @NonNull
  public final TextView labelCheckComment;

  @NonNull
  public final TextView labelMessage;

  @NonNull
  public final TextView labelTitle;

  @NonNull
  public final LinearLayout layoutActions;

  @NonNull
  public final LinearLayout layoutCheckState;

  @NonNull
  public final LinearLayout layoutExplicitActions;

  private DialogAlertBinding(@NonNull LinearLayout rootView, @NonNull TextView actionPrimary,
      @NonNull AppCompatButton actionPrimaryExplicit, @NonNull TextView actionSecondary,
      @NonNull AppCompatButton actionSecondaryExplicit,
      @NonNull LinearLayout alertDialogLayout, @NonNull MaterialCheckBox checkbox,
      @NonNull TextView labelCheckComment, @NonNull TextView labelMessage,
      @NonNull TextView labelTitle, @NonNull LinearLayout layoutActions,
      @NonNull LinearLayout layoutCheckState, @NonNull LinearLayout layoutExplicitActions) {
    this.rootView = rootView;
    this.actionPrimary = actionPrimary;
    this.actionPrimaryExplicit = actionPrimaryExplicit;
    this.actionSecondary = actionSecondary;
    this.actionSecondaryExplicit = actionSecondaryExplicit;
    this.alertDialogLayout = alertDialogLayout;
    this.checkbox = checkbox;
    this.labelCheckComment = labelCheckComment;
    this.labelMessage = labelMessage;
    this.labelTitle = labelTitle;
    this.layoutActions = layoutActions;
    this.layoutCheckState = layoutCheckState;
    this.layoutExplicitActions = layoutExplicitActions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same instance on every call, which is the view a caller places into a dialog or
    // window.
    return rootView;
  }

  @NonNull
  public static DialogAlertBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has nothing to build LayoutParams from, so layout_*
    // attributes on the root are not applied until the root is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies LayoutParams here, since attachToRoot is false;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.dialog_alert, parent, false);
    // A true flag requires a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is attached before binding, so if bind then throws, the root remains in the parent.
    return bind(root);
  }

  @NonNull
  public static DialogAlertBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    missingId: {
      id = R.id.action_primary;
      TextView actionPrimary = ViewBindings.findChildViewById(rootView, id);
      if (actionPrimary == null) {
        break missingId;
      }

      id = R.id.action_primary_explicit;
      AppCompatButton actionPrimaryExplicit = ViewBindings.findChildViewById(rootView, id);
      if (actionPrimaryExplicit == null) {
        break missingId;
      }

      id = R.id.action_secondary;
      TextView actionSecondary = ViewBindings.findChildViewById(rootView, id);
      if (actionSecondary == null) {
        break missingId;
      }

      id = R.id.action_secondary_explicit;
      AppCompatButton actionSecondaryExplicit = ViewBindings.findChildViewById(rootView, id);
      if (actionSecondaryExplicit == null) {
        break missingId;
      }

      id = R.id.alert_dialog_layout;
      LinearLayout alertDialogLayout = ViewBindings.findChildViewById(rootView, id);
      if (alertDialogLayout == null) {
        break missingId;
      }

      id = R.id.checkbox;
      MaterialCheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.label_check_comment;
      TextView labelCheckComment = ViewBindings.findChildViewById(rootView, id);
      if (labelCheckComment == null) {
        break missingId;
      }

      id = R.id.label_message;
      TextView labelMessage = ViewBindings.findChildViewById(rootView, id);
      if (labelMessage == null) {
        break missingId;
      }

      id = R.id.label_title;
      TextView labelTitle = ViewBindings.findChildViewById(rootView, id);
      if (labelTitle == null) {
        break missingId;
      }

      id = R.id.layout_actions;
      LinearLayout layoutActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutActions == null) {
        break missingId;
      }

      id = R.id.layout_check_state;
      LinearLayout layoutCheckState = ViewBindings.findChildViewById(rootView, id);
      if (layoutCheckState == null) {
        break missingId;
      }

      id = R.id.layout_explicit_actions;
      LinearLayout layoutExplicitActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutExplicitActions == null) {
        break missingId;
      }

      // If bind is called directly with a root that is not a LinearLayout, the cast throws
      // ClassCastException, and it does so only after all twelve lookups have succeeded.
      return new DialogAlertBinding((LinearLayout) rootView, actionPrimary, actionPrimaryExplicit,
          actionSecondary, actionSecondaryExplicit, alertDialogLayout, checkbox, labelCheckComment,
          labelMessage, labelTitle, layoutActions, layoutCheckState, layoutExplicitActions);
    }
    // getResourceName gives the form package:type/entry, e.g. "ru.lorravel.app:id/checkbox" when the
    // checkbox is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is used for a missing view, not an IllegalStateException, so callers
    // that catch exceptions must catch this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
