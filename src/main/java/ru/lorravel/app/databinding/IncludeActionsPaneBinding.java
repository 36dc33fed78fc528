/*
 * Binds include_actions_pane: a ConstraintLayout holding a horizontal scroll view, three action
 * containers (confirm, decline and postpone), an image and a label for each action, and left and
 * right gradient views. FragmentTransactionBottomPaneBinding.bind calls bind here with its
 * included view as rootView. That view must therefore be a ConstraintLayout and contain all twelve
 * ids. bind checks them in a fixed order and throws on the first gap; inflate serves when the pane
 * is used on its own.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class IncludeActionsPaneBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout actionConfirm;

  @NonNull
  public final LinearLayout actionDecline;

  @NonNull
  public final LinearLayout actionPostpone;

  @NonNull
  public final HorizontalScrollView actionsPane;

  @NonNull
  public final ImageView imageActionConfirm;

  @NonNull
  public final ImageView imageActionDecline;

  @NonNull
  public final ImageView imageActionPostpone;

  @NonNull
  public final TextView labelActionConfirm;

  @NonNull
  public final TextView labelActionDecline;

  @NonNull
  public final TextView labelActionPostpone;

  @NonNull
  public final View viewLeftGradient;

  @NonNull
  public final View viewRightGradient;

  /**
   * Private, so bind is the only way to get an instance, and every argument has passed bind's null
   * check.
   */
  private IncludeActionsPaneBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout actionConfirm, @NonNull LinearLayout actionDecline,
      @NonNull LinearLayout actionPostpone, @NonNull HorizontalScrollView actionsPane,
      @NonNull ImageView imageActionConfirm, @NonNull ImageView imageActionDecline,
      @NonNull ImageView imageActionPostpone, @NonNull TextView labelActionConfirm,
      @NonNull TextView labelActionDecline, @NonNull TextView labelActionPostpone,
      @NonNull View viewLeftGradient, @NonNull View viewRightGradient) {
    this.rootView = rootView;
    this.actionConfirm = actionConfirm;
    this.actionDecline = actionDecline;
    this.actionPostpone = actionPostpone;
    this.actionsPane = actionsPane;
    this.imageActionConfirm = imageActionConfirm;
    this.imageActionDecline = imageActionDecline;
    this.imageActionPostpone = imageActionPostpone;
    this.labelActionConfirm = labelActionConfirm;
    this.labelActionDecline = labelActionDecline;
    this.labelActionPostpone = labelActionPostpone;
    this.viewLeftGradient = viewLeftGradient;
    this.viewRightGradient = viewRightGradient;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeActionsPaneBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent layout params; the returned root must be added to a
    // container by the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeActionsPaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the ConstraintLayout root itself, which bind
    // casts; attaching happens below and needs a non-null parent.
    View root = inflater.inflate(R.layout.include_actions_pane, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeActionsPaneBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one is named in the error below.
    int id;
    missingId: {
      // Lookups run containers first, then the scroll view, images, labels and gradients. With
      // several ids missing, the message names the earliest in that sequence: for example,
      // action_decline when both it and label_action_postpone are absent.
      id = R.id.action_confirm;
      LinearLayout actionConfirm = ViewBindings.findChildViewById(rootView, id);
      if (actionConfirm == null) {
        break missingId;
      }

      id = R.id.action_decline;
      LinearLayout actionDecline = ViewBindings.findChildViewById(rootView, id);
      if (actionDecline == null) {
        break missingId;
      }

      id = R.id.action_postpone;
      LinearLayout actionPostpone = ViewBindings.findChildViewById(rootView, id);
      if (actionPostpone == null) {
        break missingId;
      }

      id = R.id.actions_pane;
      // findChildViewById searches all of rootView's descendants, so the views inside actions_pane
      // are found from the root without first fetching this scroll view.
      HorizontalScrollView actionsPane = ViewBindings.findChildViewById(rootView, id);
      if (actionsPane == null) {
        break missingId;
      }

      id = R.id.image_action_confirm;
      ImageView imageActionConfirm = ViewBindings.findChildViewById(rootView, id);
      if (imageActionConfirm == null) {
        break missingId;
      }

      id = R.id.image_action_decline;
      ImageView imageActionDecline = ViewBindings.findChildViewById(rootView, id);
      if (imageActionDecline == null) {
        break missingId;
      }

      id = R.id.image_action_postpone;
      ImageView imageActionPostpone = ViewBindings.findChildViewById(rootView, id);
      if (imageActionPostpone == null) {
        break missingId;
      }

      id = R.id.label_action_confirm;
      TextView labelActionConfirm = ViewBindings.findChildViewById(rootView, id);
      if (labelActionConfirm == null) {
        break missingId;
      }

      id = R.id.label_action_decline;
      TextView labelActionDecline = ViewBindings.findChildViewById(rootView, id);
      if (labelActionDecline == null) {
        break missingId;
      }

      id = R.id.label_action_postpone;
      TextView labelActionPostpone = ViewBindings.findChildViewById(rootView, id);
      if (labelActionPostpone == null) {
        break missingId;
      }

      id = R.id.view_left_gradient;
      // The two gradient fields are typed as plain View, so a view of any class with these ids
      // passes the lookup.
      View viewLeftGradient = ViewBindings.findChildViewById(rootView, id);
      if (viewLeftGradient == null) {
        break missingId;
      }

      id = R.id.view_right_gradient;
      View viewRightGradient = ViewBindings.findChildViewById(rootView, id);
      if (viewRightGradient == null) {
        break missingId;
      }

      // Adding a view means adding a lookup block above, a constructor parameter and a field; the
      // block's place in the sequence decides when its id is reported.
      return new IncludeActionsPaneBinding((ConstraintLayout) rootView, actionConfirm,
          actionDecline, actionPostpone, actionsPane, imageActionConfirm, imageActionDecline,
          imageActionPostpone, labelActionConfirm, labelActionDecline, labelActionPostpone,
          viewLeftGradient, viewRightGradient);
    }
    // Reached only by a break. When this bind was called from the bottom pane binding, the
    // exception propagates out of that outer bind unchanged.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
